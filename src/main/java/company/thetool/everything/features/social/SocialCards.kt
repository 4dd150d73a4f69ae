/*
 * Draws the social feed's pieces: post cards, the platform chips, the people and companies
 * sidebar, engagement sequence cards and Reddit post rows. The chips and sidebar rows read and
 * write the shared `SocialFeedModel` fields `platform`, `person` and `company`, and the two
 * sidebar pickers reset each other. Other taps go to callbacks from the caller, or open a URL in
 * another app through an `ACTION_VIEW` intent flagged `FLAG_ACTIVITY_NEW_TASK`.
 * `followFromSearchMenu` is the one piece that is not composable. It changes two flags around a
 * launched follow.
 */
package company.thetool.everything.features.social

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.str
import company.thetool.everything.features.inbox.InboxFormat
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

/** Opens [p]'s thread: the post goes into [thread], which the feed's thread sheet shows. */
internal class SocialFeedPostAction(private val p: SocialPost, private val thread: MutableState<SocialPost?>) : () -> Unit {
    /**
     * It keeps no state of its own, so running it twice writes the same post again.
     */
    override fun invoke() { thread.value = p }
}

/** A feed post as a card: the post row (like on LinkedIn or X, open on the network) and its comments, which open [onOpenThread]. */
@Composable
internal fun SocialPostCard(post: SocialPost, model: SocialFeedModel, onOpenThread: () -> Unit) =
    SocialPostCard(post = post, feed = model, onOpen = { onOpenThread() })

/** A post as a card; tapping its comments calls [onOpen] with the thread tab to show ("comments"). */
@Composable
internal fun SocialPostCard(post: SocialPost, feed: SocialFeedModel, onOpen: (String) -> Unit) {
    // The scope belongs to this card's composition, so a like still running is cancelled when the
    // card leaves the screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Tapping anywhere on the card that the row does not take itself opens the thread on its
    // "comments" tab.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Palette.card).tap { onOpen("comments") }) {
        // The heart shows liked when the post's reaction thread has an entry in `feed.reacted`, or
        // when its id is in `xLiked`. A post on "x" is liked through `XLikeAction`, and every
        // other platform goes through `linkedInReact` with no reaction kind. With no `url`,
        // `onOpen` is null, so the row gets no open action.
        SocialPostRow(post, likes = feed.reactionCount(post),
            liked = post.reactionThread?.let { feed.reacted[it] } != null || post.id in feed.xLiked,
            onLike = { scope.launch { if (post.platform == "x") XLikeAction(feed, post).run() else linkedInReact(feed, post, null) } },
            onOpen = post.url?.let { u -> { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } })
    }
}

/** The feed's platform chips: all, LinkedIn, X; with people or companies picked, a chip to clear them. */
@Composable
internal fun SocialFilterBar(model: SocialFeedModel) {
    // The row scrolls sideways, so chips past the screen edge stay reachable.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("all" to "All", "linkedin" to "LinkedIn", "x" to "X").forEach { (id, title) ->
            Chip(title, model.platform == id) { model.platform = id }
        }
        // "Everyone" appears only while a person or company narrows the feed. It is never drawn
        // selected, and it clears both.
        if (model.person != "all" || model.company != "all") Chip("Everyone", false) { model.person = "all"; model.company = "all" }
    }
}

/** The feed's side sections: the people and the companies who posted, each picked to narrow the feed to them. */
@Composable
internal fun SocialSidebarSections(model: SocialFeedModel) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // Each kind reads and writes its own model field: "person" uses `model.person` and
        // "company" uses `model.company`.
        listOf("person" to "People", "company" to "Companies").forEach { (kind, title) ->
            val entities = model.entities(kind)
            // A kind with no entities shows no header either, and `return@forEach` moves on to the
            // next kind.
            if (entities.isEmpty()) return@forEach
            Text(title, Modifier.padding(horizontal = 20.dp, vertical = 6.dp), style = Type.sans(12.sp, FontWeight.SemiBold, Palette.secondary))
            entities.forEach { e ->
                val picked = (if (kind == "person") model.person else model.company) == e.id
                Row(Modifier.fillMaxWidth().tap {
                    // Tapping the row already picked sets its field back to "all", so the same row
                    // picks and unpicks.
                    val next = if (picked) "all" else e.id
                    // Picking one kind resets the other to "all", so this sidebar never narrows by
                    // a person and a company at once.
                    if (kind == "person") { model.person = next; model.company = "all" } else { model.company = next; model.person = "all" }
                }.padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Avatar(name = e.name, imageUrl = e.avatar, size = 24.dp)
                    // The weight gives the name whatever width is left, and the ellipsis keeps the
                    // count visible when the name is long.
                    Text(e.name, Modifier.weight(1f), style = Type.sans(13.sp, if (picked) FontWeight.SemiBold else FontWeight.Normal, Palette.ink),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${e.count}", style = Type.sans(11.sp, color = Palette.secondary))
                }
            }
        }
    }
}

/** One engagement sequence: its name, status and steps, with pause/activate and duplicate. */
@Composable
internal fun SequenceCard(item: JsonObject, onStatus: (String, String) -> Unit, onDuplicate: (String) -> Unit) {
    // Both actions need the id, so a sequence without one draws nothing.
    val id = item.str("id") ?: return
    // Only "active" counts as running. A draft, a paused sequence or a missing status all offer
    // "Activate".
    val active = item.str("status") == "active"
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(16.dp)).background(Palette.card).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(item.str("name") ?: "Untitled sequence", style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
        // For example, "paused" shows as "Paused", and a missing status shows "Draft".
        Text(item.str("status")?.replaceFirstChar { it.uppercase() } ?: "Draft", style = Type.sans(12.sp, color = Palette.secondary))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(if (active) "Pause" else "Activate", Modifier.tap { onStatus(id, if (active) "paused" else "active") },
                style = Type.sans(13.sp, FontWeight.Medium, Palette.accent))
            Text("Duplicate", Modifier.tap { onDuplicate(id) }, style = Type.sans(13.sp, FontWeight.Medium, Palette.accent))
        }
    }
}

/** Follows the subreddit [obj] from the search menu: the menu closes and the row shows pending until it is done. */
internal fun followFromSearchMenu(
    scope: CoroutineScope,
    menu: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    model: SocialRedditModel,
    obj: JSONObject,
): Any? {
    // The menu closes and the pending flag goes up before the launch, so the row shows pending on
    // the same frame as the tap.
    menu.value = false
    pending.value = true
    // The `Job` is returned. `finally` clears `pending` whether `followSub` succeeds, throws or is
    // cancelled.
    return scope.launch {
        try { followSub(model, obj) } finally { pending.value = false }
    }
}

/** One Reddit post: subreddit and author (a known contact by name), title, text, score and comments; Reply opens the reply sheet. */
@Composable
internal fun RedditPostRow(post: RedditListingPost, icon: String?, known: JsonObject?, onReply: () -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Avatar(name = post.subreddit, imageUrl = icon, size = 20.dp)
            // A known contact adds their name, giving for example "r/kotlin · u/someone (Their
            // Name)". With no known contact, or no name on it, nothing is added.
            Text("r/${post.subreddit} · u/${post.author}" + (known?.str("name")?.let { " ($it)" } ?: ""),
                Modifier.weight(1f), style = Type.sans(12.sp, color = Palette.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(InboxFormat.relative(post.createdAt?.toString()), style = Type.sans(11.sp, color = Palette.secondary))
        }
        // The title is the link to the post. Its permalink opens as a view intent in a new task.
        Text(post.title, Modifier.tap { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(post.permalink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
            style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
        // A blank body is left out, and a long one is cut to four lines.
        if (post.selftext.isNotBlank()) Text(post.selftext, style = Type.sans(13.sp, color = Palette.ink), maxLines = 4, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("${post.score} points · ${post.numComments} comments", style = Type.sans(12.sp, color = Palette.secondary))
            Text("Reply", Modifier.tap { onReply() }, style = Type.sans(12.sp, FontWeight.Medium, Palette.accent))
        }
    }
}

/**
 * Selected chips invert their colours, with an ink background under ground-coloured text.
 * `RoundedCornerShape(50)` is a percentage, so every chip is a pill.
 */
@Composable
private fun Chip(title: String, on: Boolean, onClick: () -> Unit) {
    Text(title, style = Type.sans(13.sp, FontWeight.Medium, if (on) Palette.ground else Palette.ink),
        modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) Palette.ink else Palette.hairline).tap { onClick() }
            .padding(horizontal = 12.dp, vertical = 6.dp))
}
