/*
 * Draws one selectable contact row for the enroll picker. A tap anywhere on the row adds or
 * removes the contact's id in the shared selected list. The row's tint and checkbox are both
 * derived from that list.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/** One contact row — check box, avatar, name + email. */
@Composable
private fun SeqEnrollItem(
    items: List<SeqPickContact>,
    index: Int,
    selected: MutableState<List<String>>
) {
    // index must lie within items, or this lookup throws.
    val c = items[index]
    // selected is Compose state, so each change to it recomposes the row and updates the tint and
    // checkbox.
    val isOn = c.id in selected.value
    // Kept across recompositions for the same contact; reads the current selection when tapped.
    val toggle = remember(c) {
        {
            // This reads selected.value at tap time, not the captured isOn. For example, with
            // ["a","b"], tapping b gives ["a"] and tapping c gives ["a","b","c"].
            selected.value = if (c.id in selected.value) selected.value - c.id else selected.value + c.id
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (isOn) Palette.oat.copy(alpha = 0.6f) else Color.Transparent)
            .tap(pressScale = 1f) { toggle() }
            .padding(horizontal = Metrics.gutter, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SeqCheckbox(if (isOn) CheckMark.On else CheckMark.Off)
        Avatar(c.name, c.imageUrl, 34.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // A null name shows "Unknown" on a single ellipsized line.
            Text(
                c.name ?: "Unknown",
                style = Type.sans(15.sp, FontWeight.Medium, Palette.ink),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The email line appears only when the email is non-null and non-empty. Otherwise the
            // row shows just the name.
            if (!c.email.isNullOrEmpty()) Text(
                c.email,
                style = Type.sans(12.sp, color = Palette.secondary),
                maxLines = 1
            )
        }
    }
}
