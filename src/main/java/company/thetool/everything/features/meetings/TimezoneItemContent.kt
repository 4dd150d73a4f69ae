/*
 * Renders the row for the zone at a given index of items. The label shows underscores as spaces
 * plus the zone's offset label. Tapping fires a selection haptic, then calls onSelect with that
 * zone. A check icon marks the row whose zone equals selection.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

class TimezoneItemContent(
    private val items: List<String>,
    private val onSelect: (String) -> Unit,
    private val selection: String,
) {
    // Row for one timezone: tapping selects it, the current selection shows a check mark.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val zone = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .tap(pressScale = 1f) { Haptic.selection(); onSelect(zone) }
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For example, America/New_York is shown as America/New York followed by its offset
            // label in parentheses; weight(1f) gives the text the width left beside the icon.
            Text("${zone.replace('_', ' ')} (${MtgZones.offsetLabel(zone)})", Modifier.weight(1f), style = Type.sans(15.sp, color = Palette.ink))
            // Exact string match, so only the identical zone name gets the check.
            if (zone == selection) IconView(Icon.check, size = 14.dp)
        }
    }
}
