/*
 * Shows a deal's comments and a field for writing one. Comments are loaded whenever the deal id is
 * set or changes. Each row shows an author and the body, with an Edit link and a trash icon. The
 * draft and the comment under edit are held in process-wide maps, keyed "deal:<id>" in
 * commentDrafts and by deal id in dealCommentEdits, so they survive leaving the pane. Send routes
 * to postComment when a comment is under edit and to sendComment otherwise.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.records.deleteComment
import company.thetool.everything.features.records.id
import company.thetool.everything.features.records.postComment
import company.thetool.everything.features.records.text
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.features.support.commentDrafts

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Each deal's comment being edited, by deal id. */
internal val dealCommentEdits = mutableMapOf<String, MutableState<JsonObject?>>()

/** The deal's comments, each with its author, edited or deleted in place, and a field that posts a new one. */
@Composable
internal fun DealCommentsPane(dealId: String) {
    val scope = rememberCoroutineScope()
    // Empty for each deal until the effect below fills it.
    val comments = remember(dealId) { mutableStateOf<List<JsonObject>>(emptyList()) }
    val failed = remember(dealId) { mutableStateOf<String?>(null) }
    // The draft, and the comment it edits, outlive the tab, so what is typed and left for another tab is there on coming back.
    val draft = remember(dealId) { commentDrafts.getOrPut("deal:$dealId") { mutableStateOf("") } }
    val sending = remember(dealId) { mutableStateOf(false) }
    // getOrPut returns the same holder for this deal each time, so an edit in progress is kept
    // across visits.
    val editing = remember(dealId) { dealCommentEdits.getOrPut(dealId) { mutableStateOf(null) } }
    // Starts empty, and here it is only passed on to deleteComment and postComment.
    val authors = remember(dealId) { mutableStateOf<Map<String, JsonObject>>(emptyMap()) }
    // Runs again when dealId changes, and the earlier load is cancelled along with its effect.
    LaunchedEffect(dealId) { loadComments(dealId = dealId, comments = comments, failed = failed) }
    DealCard {
        DealCardLabel("Comments", comments.value.size)
        failed.value?.let { Text(it, style = Type.sans(13.sp, color = Palette.danger)) }
        if (comments.value.isEmpty()) Text("No comments yet", style = Type.secondary)
        comments.value.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name comes from _author_name first, or else from the authors entry for
                // owner_id, taking its full_name or else its email. For example, a comment with
                // owner_id u1 and no _author_name, where the entry for u1 holds only an email,
                // shows that email; with no match at all the row says Someone.
                val author = c.text("_author_name") ?: c.text("owner_id")?.let { authors.value[it] }?.let { it.text("full_name") ?: it.text("email") }
                Text(
                    "${author ?: "Someone"} · ${DealMentions.plain(c.text("body").orEmpty())}",
                    style = Type.sans(14.sp, color = Palette.ink),
                    modifier = Modifier.weight(1f).padding(vertical = 3.dp),
                )
                // Edit puts the comment in the field, whose Send then saves it in place.
                Text("Edit", style = Type.caption, modifier = Modifier.tap { editing.value = c; draft.value = c.text("body").orEmpty() }.padding(6.dp))
                IconView(Icon.trash, 14.dp, tint = Palette.secondary, modifier = Modifier.tap {
                    // Removed by identity before deleteComment runs, so the row disappears at
                    // once.
                    comments.value = comments.value.filter { it !== c }
                    // By id: the comment edited outlives the tab, the ones loaded again on coming back are other objects.
                    if (editing.value?.id == c.id) { editing.value = null; draft.value = "" }
                    scope.launch { deleteComment(c, "deal", dealId, comments, authors) }
                }.semanticsLabel("Delete comment").padding(6.dp))
            }
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            PlainField(draft.value, { draft.value = it }, "Add a comment...", Modifier.weight(1f))
            // Enabled only when no send is running and the draft has non-blank text.
            OatButton("Send", enabled = !sending.value && draft.value.isNotBlank(), onClick = {
                scope.launch {
                    // With a comment under edit, postComment saves it in place; otherwise the
                    // trimmed draft is sent as a new comment.
                    if (editing.value != null) postComment(draft.value.trim(), "deal", dealId, sending, editing, draft, comments, authors)
                    else sendComment(dealId, draft.value.trim(), sending, draft, comments, failed)
                }
            })
        }
    }
}

/**
 * Posts a new comment, then clears the draft and reloads the list so the new comment comes back
 * from the server. Any exception gives a warning haptic and puts its message in failed. The
 * sending flag stays raised for the whole call, which keeps Send disabled until it finishes.
 */
private suspend fun sendComment(dealId: String, body: String, sending: MutableState<Boolean>, draft: MutableState<String>, comments: MutableState<List<JsonObject>>, failed: MutableState<String?>) {
    sending.value = true
    try {
        DealsService.addComment(dealId = dealId, body = body)
        Haptic.success()
        draft.value = ""
        loadComments(dealId = dealId, comments = comments, failed = failed)
    } catch (e: Exception) {
        Haptic.warning()
        failed.value = e.message
    }
    sending.value = false
}
