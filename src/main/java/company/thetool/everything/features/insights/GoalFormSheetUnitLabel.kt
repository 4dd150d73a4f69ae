/*
 * Menu label showing the manual unit state's value capitalized, full-width with a chevron; it
 * recomposes when that state changes.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun GoalFormSheetUnitLabel(manualUnit: MutableState<String>) {
    InsightMenuLabel(
        InsightFormat.capitalized(manualUnit.value),
        fillWidth = true,
        showChevron = true,
    )
}
