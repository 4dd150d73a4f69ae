/*
 * Shows the chosen report period's label as a selected filter chip.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

@Composable
fun ReportPeriodLabel(period: MutableState<String>) {
    // Reading the state here recomposes the label on change.
    val form by period
    InsightMenuLabel(ReportPeriod.label(form), filterChip = true, selected = true)
}
