package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.Dates
import company.thetool.everything.data.obj
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun BusinessCard(
    number: JsonObject,
    busy: String?,
    onPatch: (Map<String, Any>, String) -> Unit,
    openWorkspace: () -> Unit,
) {
    val settings = obj(number, "settings")
    val business = obj(settings, "business")
    // All ten fields must be non-null for the summary, checkbox and register button to show.
    // contactPhone is required here but not shown in the summary.
    val filled = listOf(
        "legalName", "website", "street", "city", "state", "zip",
        "contactName", "contactEmail", "contactPhone", "category",
    ).all { str(business, it) != null }
    val fcr = objects(number["fcr"]).firstOrNull()
    // Reset whenever the saved attestation changes.
    var attested by remember(str(business, "attestedAt")) {
        // Starts ticked only when a saved attestedAt exists. The tick is set locally at once in
        // the callback below, and a later change to attestedAt re-seeds it from the saved value.
        mutableStateOf(str(business, "attestedAt") != null)
    }
    // Branch order matters: an existing registry record decides the text even when business fields
    // are missing. An unknown status gives empty text, which the check further down hides.
    val (detail, bad) = when {
        fcr != null -> when (str(fcr, "status")) {
            "submitted" -> {
                // Missing or non-array "numbers" counts as 0, so the text reads "0 numbers". One
                // number reads "1 number".
                val n = (fcr["numbers"] as? JsonArray)?.size ?: 0
                Pair(
                    "Registered $n number${if (n != 1) "s" else ""} on ${day(str(fcr, "submitted_at"))}" +
                        (str(fcr, "registry_id")?.let { " \u00b7 registry ID $it" } ?: "") +
                        ". First Orion, Hiya and TNS each confirm by email.",
                    false,
                )
            }
            "code_sent" -> Pair(
                "Verification code sent to ${str(fcr, "contact_email") ?: ""}; the sweep reads it from " +
                    "that inbox and submits within the hour.",
                false,
            )
            "failed" -> Pair("Last attempt failed: ${str(fcr, "last_error") ?: ""}. Retries tomorrow.", true)
            else -> Pair("", false)
        }
        !filled -> Pair(
            "Tells Verizon, AT&T and T-Mobile's spam engines that your numbers belong to a real " +
                "business. It needs your business registration first.",
            false,
        )
        str(business, "attestedAt") != null -> Pair(
            "Attested; every US number registers on the next sweep, and numbers you buy later follow.",
            false,
        )
        else -> Pair(
            "Your business registration fills this in. Tick the attestation and registration " +
                "runs on its own.",
            false,
        )
    }
    HealthBox {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                "Free Caller Registry",
                style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                modifier = Modifier.weight(1f).padding(top = 5.dp),
            )
            if (filled) {
                SmallOutline(
                    if (busy == "register") "Registering..." else "Register now",
                    null,
                    busy == "register",
                    str(business, "attestedAt") != null,
                ) {
                    // The second argument is the busy key; it matches the "register" comparisons
                    // above, so the label and progress state follow this request.
                    onPatch(mapOf("action" to "register_now"), "register")
                }
            } else {
                SmallOutline("Register your business") { openWorkspace() }
            }
        }
        if (detail.isNotEmpty()) {
            Text(detail, style = Type.sans(12.sp, color = if (bad) Palette.danger else Palette.secondary))
        }
        if (filled) {
            Text(
                "${str(business, "legalName") ?: ""} \u00b7 ${str(business, "street") ?: ""}, " +
                    "${str(business, "city") ?: ""} ${str(business, "state") ?: ""} ${str(business, "zip") ?: ""} \u00b7 " +
                    "${str(business, "contactName") ?: ""}, ${str(business, "contactEmail") ?: ""}",
                maxLines = 2,
                style = Type.sans(12.sp, color = Palette.secondary),
            )
            Checkbox(
                attested,
                "I'm authorised to submit this business for registration, this business makes " +
                    "calls from these numbers itself (not on behalf of another business), they " +
                    "are not used to violate consumer-protection law, and the details are accurate.",
                enabled = busy != "business",
            ) { next ->
                attested = next
                // Sends a boolean "attested", while the card reads "attestedAt"; the saved
                // timestamp coming back is what re-keys the state above.
                onPatch(
                    mapOf("settings" to mapOf("business" to mapOf("attested" to next))),
                    "business",
                )
            }
        }
    }
}

/** Formats a timestamp as "MMM d, yyyy" in the device timezone; empty when it doesn't parse. */
private fun day(iso: String?): String {
    // A null or unparseable timestamp yields "", so the registered line still renders without a
    // date.
    val instant = Dates.parse(iso) ?: return ""
    return DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
        .format(instant.atZone(ZoneId.systemDefault()))
}
