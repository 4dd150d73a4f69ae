package company.thetool.everything.features.calls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.Dates
import company.thetool.everything.data.str
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.ItemPill
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StatusPalette
import company.thetool.everything.ui.kit.Type
import kotlinx.serialization.json.JsonObject
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Lists the health events, each with its time, label, number and detail. */
@Composable
private fun ActivityCard(events: List<JsonObject>, numbers: List<JsonObject>) {
    HealthBox {
        Text("Activity", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
        val fmt = DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)
        events.forEach { e ->
            val kind = e.str("kind").orEmpty()
            val risk = CallsHealth.matches(kind, "flagged|paused|rejected")
            val good = CallsHealth.matches(kind, "recovered|approved|resumed")
            // This is null when the event has no phone_number_id or no number has that id. The
            // "name · " prefix is then left out.
            val number = e.str("phone_number_id")?.let { pid -> numbers.firstOrNull { n -> n.str("id") == pid } }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This is the device's local time, e.g. "Mar 5, 3:07 PM". Locale.US keeps
                    // month names and AM/PM in English. A missing or unparsable created_at gives
                    // an empty string.
                    val t = Dates.parse(e.str("created_at"))?.atZone(java.time.ZoneId.systemDefault())?.let(fmt::format).orEmpty()
                    Text(t, style = Type.sans(11.sp, color = Palette.secondary))
                    // When a kind matches both lists, the danger colour wins because risk is
                    // tested first. A kind with no entry in eventLabel shows as its raw string.
                    ItemPill(CallsHealth.eventLabel[kind] ?: kind, when { risk -> Palette.danger; good -> StatusPalette.success; else -> null }, height = 22.dp)
                }
                val who = number?.let { CallsHealth.name(it) + " · " }.orEmpty()
                // An event with no actor_id is shown as automatic.
                val auto = if (e.str("actor_id") == null) " · automatic" else ""
                Text(who + e.str("detail").orEmpty() + auto, style = Type.sans(12.sp, color = Palette.secondary))
            }
        }
    }
}

/** Advice on keeping numbers off spam lists, with the links found in [links]. */
@Composable
private fun StayingOffCard(links: JsonObject) {
    // This is null when the context is not a MainActivity, and the links then do nothing on tap.
    val activity = LocalContext.current as? MainActivity
    HealthBox {
        Text("Staying off the lists", style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
        Text(
            "Register every number with the Free Caller Registry, which feeds Hiya, TNS and First Orion at once, and set up SHAKEN/STIR in Twilio Trust Hub for A-level attestation. Keep any one number under about 100 calls a day. A labelled number is disputed at Hiya, TNS and First Orion.",
            style = Type.sans(12.sp, color = Palette.secondary),
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            CallsOverviewTab.STAYING_OFF_LINKS.forEach { (key, label) ->
                val url = links.str(key)
                // Keys missing from links are skipped, so only the links present are shown.
                if (url != null) {
                    Text(
                        "$label →",
                        style = Type.sans(12.sp, color = Palette.blue).copy(textDecoration = TextDecoration.Underline),
                        modifier = Modifier.clickable { activity?.openExternal(url) },
                    )
                }
            }
        }
    }
}
