/*
 * Numeric text field bound to the target state.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun GoalFormSheetTargetContent(metric: J?, target: MutableState<String>) {
    GoalTextField(
        value = target.value,
        onValueChange = { target.value = it },
        placeholder = when (metric?.get("unit")?.text) {
            "currency" -> "e.g. 10000"
            "percent" -> "e.g. 25"
            else -> "e.g. 50"
        },
        numeric = true,
    )
}
