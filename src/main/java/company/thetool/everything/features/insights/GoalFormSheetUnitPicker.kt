/*
 * Offers three fixed goal units in a picker and writes the chosen id into the caller-owned state,
 * so the caller and the label read the same value.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.ui.kit.PickerOption

@Composable
internal fun GoalFormSheetUnitPicker(
    manualUnitDelegate: MutableState<String>,
) {
    // Each pair is stored id to display name, so the state holds the lowercase id, such as
    // "percent", never the shown text.
    InsightPicker(
        options = listOf("count" to "Count", "currency" to "Currency", "percent" to "Percent").map { (id, name) -> PickerOption(id, name) },
        value = manualUnitDelegate.value,
        label = "unit",
        false,
        onValueChange = remember<(String) -> Unit> { { manualUnitDelegate.value = it } },
    ) { GoalFormSheetUnitLabel(manualUnitDelegate) }
}
