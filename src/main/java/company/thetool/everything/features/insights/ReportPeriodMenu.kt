/*
 * Picks a report period from a full-width menu, writing the chosen key into the shared state that
 * its label also reads.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.GlassMenu

/** A full-width menu of the report periods; the current one is marked selected. */
@Composable
private fun ReportPeriodMenu(period: MutableState<String>) {
    val form by period
    GlassMenu(Modifier.fillMaxWidth(), label = { ReportPeriodLabel(period) }) {
        for ((key, label) in ReportPeriod.ranges) {
            // Choosing an item stores its key, moving the selected mark to it.
            item(label, selected = key == form) { period.value = key }
        }
    }
}
