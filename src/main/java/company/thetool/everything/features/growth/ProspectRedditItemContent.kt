/*
 * Renders one row of the Reddit prospect list from the subreddit JSON at the given index: it
 * derives a key, title, description, member badge and add state from the shared busy and tracked
 * maps, then hands them to ProspectRow with remembered follow and unfollow callbacks. Those
 * callbacks are cached in the composer and rebuilt only when their inputs change. Every group
 * start has a matching end, so the calls must stay paired.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Item renderer for the Reddit prospect list. Each row is keyed by the subreddit's lowercased
 * `display_name`; `busy[key] == true` shows it as being added, `tracked[key] != null` as added.
 */
class ProspectRedditItemContent(
    private val items: List<JSONObject>,
    private val busy: SnapshotStateMap<String, Boolean>,
    private val tracked: SnapshotStateMap<String, ProspectListEntity>,
    private val coroutineScope: CoroutineScope,
    private val errorDelegate: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        // When the caller gave no state for itemScope, ask the composer and record 0b0100 for
        // changed or 0b0010 for unchanged.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 0b0100 else 0b0010
        }
        // Same check for index, recording 0b100000 or 0b010000.
        if (changed and 0b110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b100000 else 0b010000
        }
        // The row is skipped only when the masked bits equal 0b10010010 and the composer is
        // skipping.
        if ((dirty and 0b10010011) == 0b10010010) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
        }
        val obj = items[index]
        composer.startReplaceGroup(-513110076)
        // A missing display_name gives an empty key, so all unnamed rows share one entry in busy
        // and tracked.
        val key = obj.s("display_name").orEmpty().lowercase()
        // The badge is set only when subscribers is a Number. For example, a count of 1200 becomes
        // fmt's text plus " members"; any other value leaves the badge null.
        val subs = obj.opt("subscribers")?.let { (it as? Number)?.toLong()?.let { n ->
                fmt.format(n) + " members"
            } }
        // Falls back to the lowercased key when display_name is absent.
        val name = "r/" + (obj.s("display_name") ?: key)
        val desc = (obj.s("public_description") ?: obj.s("title"))
        // busy is checked first, so a row that is both busy and tracked shows Adding.
        val state = when {
            (busy[key] == true) -> ProspectAddState.Adding
            tracked[key] != null -> ProspectAddState.Added
            else -> ProspectAddState.None
        }
        val headline = composableLambda(composer, 793182451, true, ProspectRowContent(obj))
        composer.startReplaceGroup(1091856141)
        // Uses or rather than ||, so every changed call runs and the composer's stored comparisons
        // stay aligned on each pass.
        val followChanged = composer.changedInstance(coroutineScope) or
            composer.changedInstance(obj) or
            composer.changed(key)
        var followValue = composer.rememberedValue()
        // Builds the action on first composition, or when the scope, object or key has changed.
        if (followChanged || followValue === Composer.Empty) {
            followValue = ProspectFollowAction(obj, key, busy, coroutineScope, tracked, errorDelegate)
            composer.updateRememberedValue(followValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onFollow = followValue as Function0<Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(1091857036)
        val unfollowChanged = composer.changedInstance(coroutineScope) or composer.changed(key)
        var unfollowValue = composer.rememberedValue()
        if (unfollowChanged || unfollowValue === Composer.Empty) {
            unfollowValue = ProspectUnfollowAction(key, tracked, busy, coroutineScope)
            composer.updateRememberedValue(unfollowValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onUnfollow = unfollowValue as Function0<Unit>
        composer.endReplaceGroup()
        ProspectRow(
            title = name,
            subtitle = desc,
            badge = subs,
            state = state,
            actionLabel = "Follow",
            headline = headline,
            onAction = onFollow,
            onUnfollow = onUnfollow,
            composer,
            221184,
            0,
        )
        // Closes the replace group opened before the row was read.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
