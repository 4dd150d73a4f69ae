/*
 * Sends text as a comment on docId through DocsService, then clears the draft and calls
 * loadComments with the shared payload and failure states; a thrown exception stores its message
 * in failure instead.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DocCommentsSend(
    private val docId: String,
    private val text: String,
    private val draft: MutableState<String>,
    private val payload: MutableState<DocCommentsPayload?>,
    private val failure: MutableState<String?>,
    private val sending: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            DocsService.addComment(docId, text)
            draft.value = ""
            loadComments(docId, payload, failure)
        } catch (e: Exception) {
            failure.value = e.message
        }
        // Runs after success and after any caught exception, so the sending flag always drops.
        sending.value = false
    }
}
