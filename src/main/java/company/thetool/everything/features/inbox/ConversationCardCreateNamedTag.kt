/*
 * Same flow as createColoredTag, but the color is a fixed literal: create via InboxService, toast
 * and return on null, else add to tagsState and apply.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Toasts

import kotlinx.coroutines.CoroutineScope

/** Creates a tag with a default color and applies it. */
internal suspend fun createNamedTag(
    name: String,
    convo: InboxConversation,
    onChanged: (InboxConversation) -> Unit,
    scope: CoroutineScope,
    tagsState: MutableState<List<InboxTag>>,
) {
    val tag = InboxService.createTag(name, "#DCE8F0")
    if (tag == null) {
        Toasts.error("Failed to create tag")
        return
    }
    // List + builds a new list, so the state gets a fresh instance and not a mutated one.
    setCurrentTags(tagsState, currentTags(tagsState) + tag)
    applyTag(convo, tag, onChanged, scope)
}
