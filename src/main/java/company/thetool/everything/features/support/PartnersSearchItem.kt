/*
 * Puts the partner search field and the sort menu in one row, writing straight into the two states
 * the caller owns. Weight 1f lets the field take all the width the menu leaves.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Metrics

@Composable
internal fun PartnersSearchItem(search: MutableState<String>, selected: MutableState<PartnerSort>) {
    Row(
        Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each edit replaces the whole search text in the caller's state.
        SupportSearchField("Search partners...", search.value, Modifier.weight(1f)) { search.value = it }
        GlassMenu(
            trigger = { Text("Sort") },
        ) {
            // Adds one item per sort option in enum declaration order, marks the current option as
            // selected, and sets it when tapped.
            PartnerSort.entries.forEach { sort ->
                item(sort.label, selected = selected.value == sort) {
                    selected.value = sort
                }
            }
        }
    }
}
