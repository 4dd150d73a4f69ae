/*
 * Number field that edits a widget config's target by storing a whole new copy of the config.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ReportWidgetBuilderTarget(configState: MutableState<WidgetSpec.Config>) {
    // Unlike the limit field, the entered value is stored without clamping, and a null clears the
    // target.
    NumberField("e.g. 50", configState.value.target) { v ->
        configState.value = configState.value.copy(target = v)
    }
}
