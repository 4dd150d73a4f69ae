/*
 * Exposes MetricGrid as a lazy list item, passing the nullable metrics object and skeleton flag
 * through.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonObject

@Composable
internal fun LazyItemScope.MetricsItem(d: JsonObject?, skeleton: Boolean) = MetricGrid(d, skeleton)
