/*
 * Shows the period state's label in a full-width chevron menu; reading period.value recomposes it
 * on change.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun GoalFormSheetPeriodLabel(period: MutableState<String>) {
    InsightMenuLabel(
        GoalsModel.periodLabel(period.value),
        fillWidth = true,
        showChevron = true,
    )
}
