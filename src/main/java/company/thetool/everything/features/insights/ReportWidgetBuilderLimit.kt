/*
 * Number field that edits a widget config's limit by storing a whole new copy of the config.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ReportWidgetBuilderLimit(configState: MutableState<WidgetSpec.Config>) {
    // Entered values are clamped to 1..20, so 35 becomes 20.0 and 0 becomes 1.0; a null stays null
    // and clears the limit.
    NumberField("All", configState.value.limit) { v ->
        configState.value = configState.value.copy(limit = v?.coerceIn(1.0, 20.0))
    }
}
