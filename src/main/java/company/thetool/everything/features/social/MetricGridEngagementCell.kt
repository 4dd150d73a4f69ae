/*
 * Draws the engagement cell of the metric grid, always pairing the engagement section of metrics
 * with stats' total_engagement.
 */
package company.thetool.everything.features.social

import androidx.compose.runtime.Composable

import company.thetool.everything.data.double_
import company.thetool.everything.data.obj

import kotlinx.serialization.json.JsonObject

internal class MetricGridEngagementCell(
    private val metrics: JsonObject?,
    private val stats: JsonObject?,
    private val skeleton: Boolean,
) {

    @Composable
    operator fun invoke() {
        // Null metrics or stats go straight to obj and double_, and skeleton is passed through as
        // given.
        MetricValue(obj(metrics, "engagement"), double_(stats, "total_engagement"), skeleton)
    }
}
