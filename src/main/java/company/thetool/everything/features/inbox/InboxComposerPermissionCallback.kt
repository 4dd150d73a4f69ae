/*
 * Wraps the handling of a permission-request result as a (Boolean) -> Unit object. It holds every
 * value handlePermissionResult needs, so it can be passed where a plain callback is expected.
 */
package company.thetool.everything.features.inbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class InboxComposerPermissionCallback(
    val scope: CoroutineScope,
    val pending: MutableState<ComposerFile?>,
    val ctx: Context,
    val conversation: InboxConversation,
    val tools: InboxComposerTools,
    val onResult: (String) -> Unit,
    val snackbar: (String) -> Unit,
    val text: String,
) : Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
        // Forwards the captured fields unchanged, in constructor order, and appends the granted
        // flag last.
        handlePermissionResult(
            this.scope,
            this.pending,
            this.ctx,
            this.conversation,
            this.tools,
            this.onResult,
            this.snackbar,
            this.text,
            granted,
        )
    }
}
