/*
 * Renders the goal form's metric picker, grouping options by their capitalized category and
 * showing the passed metric's description underneath. Picking an option stores its key in the
 * shared metricKey state, then calls suggestName so the name can follow the new metric and current
 * period.
 */
package company.thetool.everything.features.insights

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type

@Composable
internal fun GoalFormSheetMetricContent(
    model: GoalsModel,
    goal: J?,
    metric: J?,
    metricKey: MutableState<String>,
    period: MutableState<String>,
    name: MutableState<String>,
) {
    InsightPicker(
        options = model.metrics.map {
            PickerOption(
                it["key"].str, it["label"].str,
                group = InsightFormat.capitalized(it["category"].str),
            )
        },
        selected = metricKey.value,
        searchPlaceholder = "metric",
        searchable = null,
        onSelect = { key ->
            metricKey.value = key
            suggestName(goal, model, metricKey, period, name)
        },
        label = { GoalFormSheetMetricLabel(metric) },
    )
    // Nothing is shown when no metric is passed or it lacks a description.
    metric?.get("description")?.text?.let {
        Text(it, style = Type.sans(11.sp, color = Palette.Secondary))
    }
}
