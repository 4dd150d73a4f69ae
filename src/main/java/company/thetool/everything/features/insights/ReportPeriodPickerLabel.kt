package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.Icon

/** Large, the label shows the period alone as a selected filter chip; otherwise it
 *  carries a calendar icon. */
@Composable
internal fun ReportPeriodPickerLabel(period: String, large: Boolean) {
    // One flag drives all three: large drops the icon and turns on chip and selection.
    InsightMenuLabel(
        ReportPeriod.label(period),
        leadingIcon = if (large) null else Icon.calendar,
        filterChip = large,
        selected = large,
    )
}
