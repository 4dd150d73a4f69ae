/*
 * Draws the filter tool circle, showing the active record's name in soft style, or a plain
 * "Filter" when no record is set.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.Icon

@Composable
internal fun FilterToolCircle(filters: EmailFilters) {
    ToolCircle(
        icon = Icon.filter,
        label = filters.record?.name ?: "Filter",
        style = if (filters.record != null) ToolStyle.Soft else ToolStyle.Plain,
    )
}
