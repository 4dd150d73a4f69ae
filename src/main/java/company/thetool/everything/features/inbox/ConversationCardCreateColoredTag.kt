/*
 * Creates a tag through InboxService with the given color. A null result shows an error toast and
 * stops; otherwise the tag is added to the shared tag list and applied to the conversation.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Toasts

import kotlinx.coroutines.CoroutineScope

/** Creates a tag with a color and applies it. */
internal suspend fun createColoredTag(
    name: String,
    color: String,
    convo: InboxConversation,
    onChanged: (InboxConversation) -> Unit,
    scope: CoroutineScope,
    tagsState: MutableState<List<InboxTag>>,
) {
    val tag = InboxService.createTag(name, color)
    if (tag == null) {
        Toasts.error("Failed to create tag")
        return
    }
    // The tag is appended before applyTag runs, so tagsState already holds it when the
    // conversation changes.
    setCurrentTags(tagsState, currentTags(tagsState) + tag)
    applyTag(convo, tag, onChanged, scope)
}
