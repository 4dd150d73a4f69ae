package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Toasts

/** Post [text] as a reply to [post] through [RedditPhone], thing id from the listing post.
 *  Closes on success. */
internal suspend fun postRedditReply(
    post: RedditListingPost,
    close: () -> Unit,
    text: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    // The thing id is the listing post's id with a t3_ prefix; the reply body is the current text.
    val r = RedditPhone.write("comment", mapOf("thingId" to "t3_${post.id}", "text" to text.value))
    // Cleared before branching so sending stops on both success and failure.
    sending.value = false
    if (r.ok) {
        Toasts.show("Reply posted")
        close()
    } else {
        // Falls back to a generic message when the result carries no error text.
        Toasts.error(r.error ?: "Could not post the reply")
    }
}
