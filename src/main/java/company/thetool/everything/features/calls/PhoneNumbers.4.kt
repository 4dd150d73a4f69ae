package company.thetool.everything.features.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.bool
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.serialization.json.JsonObject

/**
 * Both the snake_case and camelCase spellings map to "Toll-free". Unknown types fall back to the
 * raw value with its first letter capitalised, so "voip" shows as "Voip".
 */
private val typeLabels = mapOf(
    "local" to "Local",
    "mobile" to "Mobile",
    "toll_free" to "Toll-free",
    "tollFree" to "Toll-free",
)

// one number: flag chip, formatted number, type and source line, capability chips,
// forwarding summary and a menu with the row's actions
@Composable
private fun NumberRow(
    number: JsonObject,
    onSetDefault: () -> Unit,
    onForward: () -> Unit,
    onRelease: () -> Unit,
) {
    Column {
        // The 36dp chip plus this 12dp spacing make the 48dp inset of the divider below, so change
        // them together.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // the country flag in a small recessed chip
            Box(
                modifier = Modifier.size(36.dp)
                    .clip(ContinuousShape(10.dp))
                    .background(Palette.ink.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center,
            ) {
                // When no flag is returned, the chip shows no text but keeps its 36dp size, so the
                // number column stays aligned.
                Text(PhoneFormat.flag(str(number, "phone_number").orEmpty()).orEmpty(), style = Type.sans(20.sp))
            }

            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(PhoneFormat.display(str(number, "phone_number").orEmpty()), style = Type.sans(16.sp, FontWeight.Medium, Palette.ink))
                    // Only an explicit true shows the chip; a missing or false field does not.
                    if (bool(number, "is_default") == true) SmallChip("Default")
                }
                str(number, "friendly_name")?.let {
                    Text(it, style = Type.sans(13.sp, color = Palette.secondary), maxLines = 1)
                }
                Text(
                    text = buildString {
                        val raw = str(number, "number_type").orEmpty()
                        append(typeLabels[raw] ?: raw.replaceFirstChar { it.uppercase() })
                        append(" · ")
                        // Pool numbers read "Auto", plus the area code when present, e.g. "Auto ·
                        // 415". Other numbers read "Verified" when imported and "Bought"
                        // otherwise.
                        append(if (bool(number, "is_pool") == true) "Auto" + (str(number, "area_code")?.let { " · $it" } ?: "") else if (str(number, "source") == "imported") "Verified" else "Bought")
                    },
                    style = Type.sans(12.sp, color = Palette.secondary),
                )
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (number.capable("voice")) SmallChip("Voice", Icon.mic)
                    if (number.capable("sms")) SmallChip("SMS", Icon.message)
                    if (number.capable("mms")) SmallChip("MMS")
                }
                // forwarding summary; pressing it opens the forwarding settings
                Row(
                    modifier = Modifier.padding(top = 2.dp).keyPress(flat = true, action = { onForward() }),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconView(Icon.forward, 11.dp)
                    val mode = str(number, "forward_mode")
                    // A summary appears only when a mode other than "off" is set and a target
                    // exists. Any mode except "always" is labelled "No answer".
                    if (!(mode == null || mode == "off") && str(number, "forward_to") != null) {
                        Text(if (mode == "always") "Always" else "No answer", style = Type.sans(12.sp, FontWeight.Medium, Palette.ink))
                        Text(PhoneFormat.display(str(number, "forward_to").orEmpty()), style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
                    } else {
                        Text("No forwarding", style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
                    }
                }
            }

            // menu with the row's actions
            GlassMenu(
                trigger = {
                    IconView(Icon.dots, 14.dp, Palette.secondary, Modifier.padding(top = 2.dp))
                },
            ) {
                // Only shown when the number is not already the default; a missing is_default
                // counts as not default.
                if (bool(number, "is_default") != true) {
                    item("Set as default", Icon.star) { onSetDefault() }
                }
                item("Call forwarding", Icon.forward) { onForward() }
                // Keeps the destructive release action apart from the others.
                divider()
                item("Release number", Icon.trash, danger = true) { onRelease() }
            }
        }

        // divider inset past the flag chip
        Box(modifier = Modifier.padding(start = Metrics.gutter + 48.dp).fillMaxWidth().height(0.5.dp).background(Palette.hairline))
    }
}
