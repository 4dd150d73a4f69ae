/*
 * Stat tile naming the peak slot via dowLabel[first] and timingHour(second); it shows "--" when
 * peak is null or its third value is not positive.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import kotlin.jvm.internal.Ref

@Composable
internal fun ReportTimingBusiestTile(peak: Ref.ObjectRef<Triple<Int, Int, Double>>) {
    ReportStatTile(
        "Busiest slot",
        if ((peak.element?.third ?: 0.0) > 0) {
            "${dowLabel[peak.element!!.first]} ${timingHour(peak.element!!.second.toInt())}"
        } else "--",
    )
}
