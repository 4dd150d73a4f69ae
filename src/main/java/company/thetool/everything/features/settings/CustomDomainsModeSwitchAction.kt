/*
 * Wraps a custom-domain mode switch as a no-argument callback that starts the suspending switch in
 * the given coroutine scope each time it is invoked.
 */
package company.thetool.everything.features.settings

import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class CustomDomainsModeSwitchAction(
    private val value: String,
    private val other: String,
    private val scope: CoroutineScope,
    private val savingMode: MutableState<Boolean>,
    private val all: MutableState<JsonNode?>,
    private val loading: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Returns before the request finishes; savingMode stays true while the launched coroutine
        // runs.
        scope.launch { switchCustomDomainsMode(value, savingMode, all, loading) }
    }
}
