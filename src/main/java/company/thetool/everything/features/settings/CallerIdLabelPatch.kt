/*
 * Sends one number's label choice to patch as a "label" action with its carrier, tagged
 * "label-$id", and then closes the label target.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class CallerIdLabelPatch(
    private val id: String,
    private val carrier: String,
    private val label: String,
    private val busy: MutableState<String>,
    private val data: MutableState<SJ>,
    private val overrides: MutableState<Map<String, Boolean>>,
    private val labelFor: MutableState<Pair<String, String>?>,
) {
    suspend fun run() {
        patch(
            busy,
            data,
            overrides,
            mapOf("phoneNumberId" to id, "action" to "label", "carrier" to carrier, "label" to label),
            "label-$id",
        )
        // This line runs only after patch returns normally; if patch throws, labelFor keeps its
        // pair.
        labelFor.value = null
    }
}
