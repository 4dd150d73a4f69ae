package company.thetool.everything.features.insights

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.nav.AppNav

/** The records shown in the drilldown sheet, laid out as an insight table. */
@Composable
internal fun LazyItemScope.ReportDrilldownTable(
    shown: List<J>,
    onDismiss: () -> Unit,
    nav: AppNav,
    isDeals: Boolean,
) {
    // The rows go inside InsightTable, so they share its table layout.
    InsightTable {
        // Every argument passes through unchanged; this wrapper only adds the table around the
        // content.
        DrilldownRowContent(shown, onDismiss, nav, isDeals)
    }
}
