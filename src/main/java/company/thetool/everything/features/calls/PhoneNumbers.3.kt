package company.thetool.everything.features.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import kotlinx.serialization.json.JsonObject

// ── Screen ───────────────────────────────────────────────────────────────────

@Composable
private fun Texting(
    numbers: List<JsonObject>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    // Only numbers passing capable("sms") appear in the menu and the count.
    val capable = numbers.filter { it.capable("sms") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GlassMenu(
            anchor = {
                Row(
                    Modifier
                        .height(38.dp)
                        .clip(capsule)
                        .background(Palette.ink.copy(alpha = 0.05f))
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The lookup covers only SMS-capable numbers. A selectedId that is absent or
                    // can't text leaves picked null, so the anchor reads "Auto (first available)"
                    // while no menu item shows as selected.
                    val picked = capable.firstOrNull { it.str("id") == selectedId }
                    Text(
                        picked?.let(::label) ?: "Auto (first available)",
                        style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                    )
                    IconView(Icon.chevronDown, 11.dp, tint = Palette.secondary)
                }
            },
        ) {
            // Null stands for automatic choice, and this item is selected only while selectedId is
            // null.
            item(
                "Auto (first available)", onClick = { onSelect(null) },
                selected = selectedId == null,
            )
            capable.forEach { n ->
                item(
                    label(n), onClick = { onSelect(n.str("id")) },
                    selected = selectedId == n.str("id"),
                )
            }
        }
        // The plural follows the total, not the capable count: 1 of 3 gives "1 of your 3 numbers
        // can text.", and a single capable number gives "1 of your 1 number can text."
        Text(
            if (capable.isEmpty()) "None of your numbers can text yet."
            else "${capable.size} of your ${numbers.size} number${if (numbers.size == 1) "" else "s"} can text.",
            style = Type.sans(12.sp, color = Palette.secondary),
        )
    }
}

/**
 * The display name wins. Otherwise the formatted phone_number is used, or an empty string
 * formatted if that is missing too.
 */
private fun label(n: JsonObject): String =
    n.str("friendly_name") ?: PhoneFormat.display(n.str("phone_number").orEmpty())
