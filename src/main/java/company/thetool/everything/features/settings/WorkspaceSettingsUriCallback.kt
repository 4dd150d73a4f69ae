/*
 * Applies a picked file URI to the workspace branding inside a coroutine, then sets the state flag
 * to false and reports the outcome.
 */
package company.thetool.everything.features.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Applies the picked file to the workspace branding and reports the result. */
internal class WorkspaceSettingsUriCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val key: String,
    private val onResult: (WorkspaceBrandingResult?) -> Unit,
    private val state: MutableState<Boolean>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        scope.launch {
            val result = try {
                // A null URI skips the call, so null is reported.
                uri?.let { selected -> applyWorkspaceBranding(context, key, selected) }
            } catch (error: IllegalArgumentException) {
                // Only IllegalArgumentException becomes a failed result; any other exception
                // escapes the coroutine.
                WorkspaceBrandingResult(success = false, message = error.message ?: "Failed to save asset")
            }
            // The flag is set before onResult runs, so the callback already sees it reset.
            state.value = false
            onResult(result)
        }
    }
}
