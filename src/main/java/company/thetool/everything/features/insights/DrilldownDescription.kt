/*
 * Shows the metric's description from the drilldown data, or a loading message when data or any
 * step of the description lookup is null.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun LazyItemScope.DrilldownDescription(data: J?) {
    Text(
        data?.get("metric")?.get("description")?.text ?: "Loading the records behind this figure...",
        style = Type.sans(13.sp, tint = Palette.Secondary),
    )
}
