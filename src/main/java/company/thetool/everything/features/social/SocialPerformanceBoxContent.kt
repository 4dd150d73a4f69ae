/*
 * Builds the scrolling body of the social performance screen as one lazy column, where each
 * section class is built and then invoked with the item's scope. The performance JsonObject
 * decides which optional sections appear: an empty-reason notice, a linking section for failed or
 * unmatched posts, and the top-post list. The shared mutable states for period, platform, chart
 * metric, linking, loading, data and thread are handed down to the items that read or write them,
 * so a change made in one item is seen by the others on the next composition.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.data.arr
import company.thetool.everything.data.objects

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Holds every input the screen body needs; the states are owned by the caller and passed through
 * unchanged.
 */
internal class SocialPerformanceBoxContent(
    private val padding: PaddingValues,
    private val header: @Composable () -> Unit,
    private val periodLabel: String,
    private val performance: JsonObject,
    private val skeleton: Boolean,
    private val metric: String,
    private val tracking: Boolean,
    private val hasPosts: Boolean,
    private val noPostsLabel: String,
    private val scope: CoroutineScope,
    private val feed: SocialFeedModel,
    private val periods: List<Pair<Int, String>>,
    private val periodOpen: MutableState<Boolean>,
    private val period: MutableIntState,
    private val platform: MutableState<String>,
    private val chartMetric: MutableState<String>,
    private val linking: MutableState<JsonObject?>,
    private val loading: MutableState<Boolean>,
    private val data: MutableState<JsonObject?>,
    private val thread: MutableState<SocialThreadTarget?>,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // The bottom padding adds 120dp to the inset from the surrounding layout, so an inset of
        // 24dp gives 144dp and the last item can scroll that far above the bottom edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = padding.calculateTopPadding(),
                bottom = padding.calculateBottomPadding() + 120.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item { header() }
            item { SocialPerformancePeriodItem(periods, periodOpen, periodLabel, period, platform)(this) }
            // The reason depends on the currently selected platform as well as the data, so
            // switching platform can add or remove this notice on recomposition; a null reason
            // adds no item.
            val reason = emptyReason(performance, platform.value)
            if (reason != null) {
                item { SocialPerformanceEmptyReasonItem(reason)(this) }
            }
            item { SocialPerformanceSummaryItem(performance, skeleton)(this) }
            item {
                SocialPerformanceChartItem(
                    performance, skeleton, metric, tracking, hasPosts, noPostsLabel, chartMetric,
                )(this)
            }
            // The linking section is added when either list has at least one entry, and it gets
            // both lists even if one of them is empty.
            val failed = performance.arr("failed").objects()
            val unmatched = performance.arr("unmatched").objects()
            // Posts that failed or could not be matched get a section to resolve them.
            if (failed.isNotEmpty() || unmatched.isNotEmpty()) {
                item {
                    SocialPerformanceLinkingItem(
                        failed, unmatched, scope, linking, loading, period, platform, data,
                    )(this)
                }
            }
            item { SocialPerformanceBreakdownItem(performance, skeleton, period)(this) }
            item { SocialPerformanceTopPostsTitle() }
            // At most five posts are shown, so a list of eight yields five items. The skeleton
            // check comes first, so while the skeleton is shown the no-posts label never appears,
            // even when the list is empty.
            val topPosts = performance.arr("top_posts").objects().take(5)
            if (skeleton) {
                item { SocialPerformancePostsSkeleton() }
            } else if (topPosts.isEmpty()) {
                item { SocialPerformanceNoPostsItem(noPostsLabel)(this) }
            } else {
                for (post in topPosts) {
                    item { SocialPerformancePostItem(post, feed, thread)(this) }
                }
            }
        }
    }
}
