/*
 * Wraps a profile save as a no-argument function. The instance holds the coroutine scope, the id
 * and every editor state. Each call launches a new coroutine that runs saveIcpCompany with them,
 * and it doesn't check the saving flag, so repeated calls can launch overlapping saves.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IcpCompanySaveAction(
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
        // launch returns at once, so the caller never waits for the request to finish.
        scope.launch {
            saveIcpCompany(id, onSaved, onDismiss, saving, name, tier, description, industries, sizeMin, sizeMax, revenue, funding, geographies, tech, keywords, exclusions, notes)
        }
    }
}
