/*
 * Callback bound to one post: each call overwrites the shared thread state with a target holding
 * that post and the text passed in.
 */
package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState

private class SocialThreadSetter(
    private val post: SocialPost,
    private val thread: MutableState<SocialThreadTarget?>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        thread.value = SocialThreadTarget(post, text)
    }
}
