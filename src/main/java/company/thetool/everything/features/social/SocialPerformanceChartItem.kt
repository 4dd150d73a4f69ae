/*
 * Wraps the chart card as one lazy-list entry: the constructor captures the report and display
 * flags, and Content hands them straight to ChartCard.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class SocialPerformanceChartItem(
    private val data: JsonObject?,
    private val skeleton: Boolean,
    private val metric: String,
    private val tracking: Boolean,
    private val hasPosts: Boolean,
    private val noPostsLabel: String,
    private val chartMetric: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The current metric goes in as lead; picking another only writes chartMetric, and the
        // owner of that state must supply the new value to redraw.
        ChartCard(
            report = data,
            skeleton = skeleton,
            lead = metric,
            tracking = tracking,
            hasPosts = hasPosts,
            noPostsLabel = noPostsLabel,
            onLead = { chartMetric.value = it },
        )
    }
}
