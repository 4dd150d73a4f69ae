package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import androidx.compose.material3.Text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * SHAKEN/STIR attestation card: shows the registration status, attached numbers,
 * submission date and last error, with a register/resubmit action.
 */
@Composable
private fun ShakenCard(shaken: JsonObject?, busy: Boolean, register: () -> Unit) {
    val status = shaken.str("status") ?: "draft"
    // Statuses with no mapped label are shown as their raw value.
    val label = CallsHealth.shakenLabel[status] ?: status
    // A missing or non-array field counts as zero numbers.
    val attached = (shaken?.get("assigned_number_sids") as? JsonArray)?.size ?: 0
    // Pluralises only for counts other than one: 1 gives " · 1 number attached", 3 gives " · 3
    // numbers attached". With 0 the segment is empty.
    val numbers = if (attached > 0) " \u00b7 $attached number${if (attached == 1) "" else "s"} attached" else ""
    val submitted = shaken.str("submitted_at")?.let { " \u00b7 submitted ${day(it)}" }.orEmpty()
    val cta = when {
        // Approved is checked first, so an approved profile that also has a trust product reads
        // "Approved", not "Resubmit".
        status == "twilio-approved" -> "Approved"
        shaken.str("trust_product_sid") != null -> "Resubmit" // a trust product already exists
        else -> "Register SHAKEN/STIR"
    }
    HealthBox {
        Row(verticalAlignment = Alignment.Top) {
            Text("SHAKEN/STIR attestation", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), modifier = Modifier.weight(1f).padding(top = 5.dp))
            // The button stays visible but is disabled once the profile is approved or under review.
            SmallOutline(cta, busy = busy, enabled = status !in setOf("twilio-approved", "pending-review", "in-review"), onClick = { register() })
        }
        // Each segment carries its own leading separator, so empty ones just drop out.
        Text(label + numbers + submitted, style = Type.sans(12.sp, color = Palette.secondary))
        shaken.str("last_error")?.let { Text(it, style = Type.sans(12.sp, color = Palette.danger)) }
        Text("Registers your business profile and every calling number with Twilio's Trust Hub so calls go out signed at A level, the strongest signal the carriers' spam engines read. Once your business is registered (Settings > Workspace > Business registration) this runs on its own, and numbers you buy later are attached automatically; the button just does it now.", style = Type.sans(12.sp, color = Palette.secondary))
    }
}
