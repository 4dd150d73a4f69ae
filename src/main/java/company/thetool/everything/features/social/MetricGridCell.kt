/*
 * Draws one metric grid cell by handing the named section of metrics to MetricValue, together with
 * the skeleton flag.
 */
package company.thetool.everything.features.social

import androidx.compose.runtime.Composable

import company.thetool.everything.data.double_
import company.thetool.everything.data.obj

import kotlinx.serialization.json.JsonObject

internal class MetricGridCell(
    private val metrics: JsonObject?,
    private val key: String,
    private val stats: JsonObject?,
    private val skeleton: Boolean,
) {

    @Composable
    operator fun invoke() {
        // Only the "posts" key also passes stats' total_posts, and every other key passes null.
        MetricValue(obj(metrics, key), (if (key == "posts") double_(stats, "total_posts") else null), skeleton)
    }
}
