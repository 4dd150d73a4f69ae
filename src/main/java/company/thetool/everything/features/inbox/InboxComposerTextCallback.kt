/*
 * Packages the composer's text-submit handling as a (String) -> Unit object. The constructor
 * captures the thread, conversation, tools, shared pending-file and gifOpen states, and the send,
 * snackbar and error callbacks. Each call forwards them to handleComposerText.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class InboxComposerTextCallback(
    val enabled: Boolean,
    val thread: InboxThread,
    val tools: InboxComposerTools,
    val conversation: InboxConversation,
    val onSend: (String) -> Unit,
    val scope: CoroutineScope,
    val snackbar: (String) -> Unit,
    val pending: MutableState<ComposerFile?>,
    val gifOpen: MutableState<Boolean>,
    val showError: (Throwable) -> Unit,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        // The entered value goes last, after every captured field; enabled is passed through as is
        // and not checked here.
        handleComposerText(
            this.enabled,
            this.thread,
            this.tools,
            this.conversation,
            this.onSend,
            this.scope,
            this.snackbar,
            this.pending,
            this.gifOpen,
            this.showError,
            value,
        )
    }
}
