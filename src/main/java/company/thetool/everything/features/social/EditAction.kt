/*
 * Saves trimmed edit text for one post through the model, then leaves editing mode.
 */
package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState

class EditAction(
    private val model: SocialComposerModel,
    private val post: SocialOwnPost,
    private val editText: MutableState<String>,
    private val editing: MutableState<Boolean>
) {
    suspend fun run() {
        // Surrounding whitespace is dropped, so " hi " is saved as "hi".
        val trimmed = editText.value.trim()
        model.edit(post, trimmed)
        editing.value = false
    }
}
