/*
 * Turns a save into a no-argument callback. The captured scope, id, callbacks and editor states
 * are passed to saveIcpCompany inside a freshly launched coroutine on every invocation. The saving
 * flag is not checked here, so each invocation starts another request.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TargetingScreenKtExternalSyntheticLambda6(
    private val scope: CoroutineScope,
    private val id: String?,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val tier: MutableState<Int>,
    private val description: MutableState<String>,
    private val industries: MutableState<List<String>>,
    private val sizeMin: MutableState<Int?>,
    private val sizeMax: MutableState<Int?>,
    private val revenue: MutableState<String>,
    private val funding: MutableState<List<String>>,
    private val geographies: MutableState<List<String>>,
    private val tech: MutableState<List<String>>,
    private val keywords: MutableState<List<String>>,
    private val exclusions: MutableState<List<String>>,
    private val notes: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The caller returns immediately, and the outcome arrives later through onSaved, onDismiss
        // or a toast.
        scope.launch {
            saveIcpCompany(id, onSaved, onDismiss, saving, name, tier, description, industries, sizeMin, sizeMax, revenue, funding, geographies, tech, keywords, exclusions, notes)
        }
    }
}
