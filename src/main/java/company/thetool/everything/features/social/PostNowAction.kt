/*
 * Publishes one own post at once through the model, holding the shared busy flag true while the
 * suspend call runs.
 */
package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState

class PostNowAction(
    private val model: SocialComposerModel,
    private val post: SocialOwnPost,
    private val busy: MutableState<Boolean>
) {
    suspend fun run() {
        busy.value = true
        model.postNow(post)
        busy.value = false
    }
}
