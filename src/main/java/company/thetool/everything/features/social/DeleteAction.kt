/*
 * Deletes one own post through the model, holding the shared busy flag true while the suspend call
 * runs.
 */
package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState

class DeleteAction(
    private val model: SocialComposerModel,
    private val post: SocialOwnPost,
    private val busy: MutableState<Boolean>
) {
    suspend fun run() {
        busy.value = true
        model.delete(post)
        busy.value = false
    }
}
