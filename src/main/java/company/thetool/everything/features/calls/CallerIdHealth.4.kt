package company.thetool.everything.features.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.bool
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.ItemPill
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

private fun checkboxChanged(onChange: (Boolean) -> Unit, checked: Boolean) {
    Haptic.selection(); onChange(!checked)
}

/** The status breakdown for one outbound number. */
@Composable
private fun NumberCard(
    numberJson: JsonObject,
    busy: String,
    onPatch: (Map<String, Any?>, String) -> Unit,
    onRecord: () -> Unit,
) {
    val id = str(numberJson, "id") ?: ""
    val rep = obj(numberJson, "reputation")
    // A missing status counts as "healthy", which also hides the reasons below.
    val status = str(rep, "status") ?: "healthy"
    val m = obj(rep, "metrics")
    // Only an explicit true counts as paused; a false or missing flag shows the number as active.
    val paused = bool(numberJson, "reputation_paused") == true

    HealthBox(emphasized = paused) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(10.dp).background(CallsHealth.statusDot(status), CircleShape))
            Text(CallsHealth.name(numberJson), maxLines = 1, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
            // The phone number is shown separately only when a friendly name exists.
            if (str(numberJson, "friendly_name") != null) {
                Text(PhoneFormat.display(str(numberJson, "phone_number") ?: ""), maxLines = 1, style = Type.sans(13.sp, color = Palette.secondary))
            }
            if (bool(numberJson, "is_default") == true) {
                Text("DEFAULT", style = Type.sans(10.sp, color = Palette.secondary).copy(letterSpacing = 0.5.sp))
            }
            Spacer(Modifier.weight(1f))
            if (paused) ItemPill("Paused", Palette.danger, height = 22.dp)
        }
        Text(CallsHealth.summary(numberJson), style = Type.sans(12.sp, color = Palette.secondary))
        // Why, when it isn't healthy.
        if (m != null && bool(m, "insufficient") != true && status != "healthy") {
            (m["reasons"] as? JsonArray)?.forEach {
                // A JSON string element's toString keeps its surrounding quotes, so trim('"')
                // strips them. Escapes inside the text stay escaped, and non-string elements print
                // as-is.
                Text("• ${it.toString().trim('"')}", style = Type.sans(12.sp, color = Palette.secondary))
            }
        }
        if (paused) {
            str(numberJson, "reputation_paused_reason")?.let {
                Text(it, style = Type.sans(12.sp, color = Palette.danger))
            }
        }
        // Controls.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ActionMenu(
                color = Palette.secondary,
                items = listOf(
                    ActionMenuItem("Check now") { onRecord() },
                ),
            )
        }
        FlowRow(
            Modifier.padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ActionMenu(
                color = Palette.secondary,
                items = listOf(
                    ActionMenuItem(if (paused) "Resume calling" else "Pause calling") { onPatch(mapOf("reputation_paused" to !paused), id) },
                ),
            )
        }
    }
}
