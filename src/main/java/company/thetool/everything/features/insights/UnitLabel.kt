package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun UnitLabel(
    manualUnitDelegate: MutableState<String>,
) {
    // Shows the stored unit id as is, e.g. "percent", not "Percent".
    InsightMenuLabel(
        text = manualUnitDelegate.value,
        value = true,
        trailingMenu = true,
    )
}
