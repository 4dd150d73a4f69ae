/*
 * Renders a non-searchable picker over the fixed GoalsModel.periods list, labelled through
 * GoalsModel.periodLabel. Selecting a period writes it to the shared period state before calling
 * suggestName, so the suggestion sees the new period.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.PickerOption

@Composable
internal fun GoalFormSheetPeriodContent(
    goal: J?,
    model: GoalsModel,
    period: MutableState<String>,
    metricKey: MutableState<String>,
    name: MutableState<String>,
) {
    InsightPicker(
        options = GoalsModel.periods.map { PickerOption(it, GoalsModel.periodLabel(it)) },
        selected = period.value,
        searchPlaceholder = "period",
        searchable = false,
        onSelect = { value ->
            period.value = value
            suggestName(goal, model, metricKey, period, name)
        },
        label = { GoalFormSheetPeriodLabel(period) },
    )
}
