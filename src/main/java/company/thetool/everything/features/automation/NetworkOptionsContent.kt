/*
 * Shows network choices as chips bound to the config's "networks" array, rewriting the whole array
 * from the selected values on each change.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class NetworkOptionsContent(private val c: MutableState<JsonObject>) {
    @Composable operator fun invoke() {
        ChoiceChips(WFTriggerDefs.networkOptions.map { it.value to it.label },
            strings(c, "networks"), true)
        { v -> setC(c, "networks", jarr(v.map(::js))) }
    }
}
