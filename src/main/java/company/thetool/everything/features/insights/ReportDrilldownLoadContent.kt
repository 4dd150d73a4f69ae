/*
 * Fills a drilldown list slot while its records are not yet shown, giving an error note when the
 * load holds a failure and a placeholder table otherwise.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.SkelLead

internal class ReportDrilldownLoadContent(private val load: InsightLoad) {
    @Composable
    public final fun LazyItemScope.invoke(): Unit {
        // A non-null failure always replaces the skeleton and is passed to EmptyNote unchanged.
        if (load.failure != null) EmptyNote("Couldn't load the records", load.failure)
        else InsightTableSkeleton(6, SkelLead.Avatar(28.dp))
    }
}
