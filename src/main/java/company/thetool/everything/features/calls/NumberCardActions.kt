/*
 * Draws a number card's controls into a flow row and routes every choice through onPatch. Each
 * patch carries phoneNumberId and an action name, plus a busy key made from a control prefix and
 * the number id. The busy string passed in is compared with those keys: the pause button gets the
 * match and the checkbox gets its negation.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.GlassMenu
import kotlinx.serialization.json.JsonObject

/** A number card's controls: pause or resume, the FCR registration tick and the attestation menu. */
internal class NumberCardActions(
    private val paused: Boolean,
    private val busy: String,
    private val id: String,
    private val onPatch: (Map<String, Any?>, String) -> Unit,
    private val r: JsonObject,
) {
    @Composable
    operator fun invoke(flowRow: FlowRowScope) {
        val pauseLabel = if (paused) "Resume" else "Pause"
        // Busy keys end with id, so a pending request on another card never matches here.
        val pausing = busy == "pause-$id"
        SmallOutline(pauseLabel, null, pausing) {
            onPatch(mapOf("phoneNumberId" to id, "action" to if (paused) "resume" else "pause"), "pause-$id")
        }
        Box(Modifier.height(32.dp), contentAlignment = Alignment.CenterStart) {
            // Any registered_fcr_at string ticks the box; the patch then sends only the new
            // boolean.
            val registered = r.str("registered_fcr_at") != null
            Checkbox(registered, "Registered (FCR)", busy != "reg-$id") { checked ->
                onPatch(mapOf("phoneNumberId" to id, "action" to "registered", "registered" to checked), "reg-$id")
            }
        }
        // A missing attestation becomes empty, which selects the menu's first entry.
        val att = r.str("shaken_attestation") ?: ""
        GlassMenu(trigger = { NumberCardAttestationLabel(att)() }) {
            // The empty value becomes null through ifEmpty, so picking it clears the attestation,
            // while A, B and C are sent as they are.
            for ((value, label) in listOf("" to "Attestation ?", "A" to "SHAKEN A", "B" to "SHAKEN B", "C" to "SHAKEN C")) {
                item(label, selected = att == value) {
                    onPatch(
                        mapOf("phoneNumberId" to id, "action" to "attestation", "attestation" to value.ifEmpty { null }),
                        "att-$id",
                    )
                }
            }
        }
    }
}
