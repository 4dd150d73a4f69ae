/*
 * Draws filter chips in a row. There are three fixed direction chips, and, when outcome keys
 * exist, a thin divider, an "All outcomes" chip and one chip per key. Each chip writes its value
 * into the shared state. A chip shows as selected when its value equals that state.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Palette

@Composable
internal fun androidx.compose.foundation.layout.RowScope.CallHistoryChips(
    dispositions: List<String>,
    direction: androidx.compose.runtime.MutableState<String>,
    disposition: androidx.compose.runtime.MutableState<String>,
) {
    // Each pair is a stored value and its shown label, and "all" means no direction filter.
    listOf("all" to "All", "outbound" to "Outbound", "inbound" to "Inbound")
        .forEach { (value, label) ->
            FilterChip(label, selected = direction.value == value) { direction.value = value }
        }
    // With no outcome keys, the divider and all outcome chips are left out.
    if (dispositions.isNotEmpty()) {
        Box(Modifier.padding(horizontal = 4.dp).width(1.dp).height(18.dp).background(Palette.hairline))
        FilterChip("All outcomes", selected = disposition.value == "all") {
            disposition.value = "all"
        }
        dispositions.forEach { key ->
            FilterChip(
                label = CallDisposition.label(key),
                selected = disposition.value == key,
            ) { disposition.value = key }
        }
    }
}
