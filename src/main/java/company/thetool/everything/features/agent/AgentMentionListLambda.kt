/*
 * Renders the mention suggestion list as AnimatedVisibility content, fed from the current
 * mentionHits. Picking a hit cuts the draft at the typed trigger and appends the mention's token
 * plus a space. It then adds the mention to mentions if no entry shares its id, empties
 * mentionHits and asks the composer for focus.
 */
package company.thetool.everything.features.agent

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

private class AgentMentionListLambda(
    private val mentionHits: MutableState<List<AgentMentionHit>>,
    private val draft: MutableState<String>,
    private val mentions: MutableState<List<AgentRunMention>>,
    private val composerFocus: FocusRequester,
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$AnimatedVisibility`: AnimatedVisibilityScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // Trace events bracket the list's composition only while a trace is being recorded.
        if (isTraceInProgress()) {
            traceEventStart(
                1392951051,
                `$changed`,
                -1,
                "company.thetool.everything.features.agent.AgentChatView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AgentChatScreen.kt:251)"
            )
        }

        AgentMentionList(
            hits = this.mentionHits.value,
            onPick = { hit -> pickMention(hit) },
            `$composer` = `$composer`,
            `$changed` = 0,
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    // Replaces the typed trigger with the picked token, pins the mention once and closes the list.
    private fun pickMention(hit: AgentMentionHit) {
        val mention = hit.mention
        val trigger = AgentMentions.trigger(this.draft.value)
        if (trigger != null) {
            val token = mention.token
            // Without a trigger or a token the draft stays as typed, but the mention is still
            // pinned below.
            if (token != null) {
                // With draft "fix @ma" and a trigger starting at index 4, the draft becomes "fix "
                // followed by the token and a space, and anything after the trigger is dropped.
                this.draft.value = this.draft.value.substring(0, trigger.start) + token + " "
            }
        }
        if (this.mentions.value.none { it.id == mention.id }) {
            this.mentions.value = this.mentions.value + mention
        }
        this.mentionHits.value = emptyList()
        runCatching { this.composerFocus.requestFocus() }
    }
}
