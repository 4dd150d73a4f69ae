/*
 * Renders a numeric goal value field whose text lives in the caller-owned state, so each edit is
 * written back and the caller reads the latest input.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun GoalFormSheetValueField(
    manualValueDelegate: MutableState<String>,
) {
    GoalTextField(
        value = manualValueDelegate.value,
        onValueChange = remember<(String) -> Unit> { { manualValueDelegate.value = it } },
        label = "0",
        numeric = true,
        focus = true,
    )
}
