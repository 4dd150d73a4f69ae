/*
 * Shows ReportRevenuePill with the current value of a shared string state and writes each
 * selection back into that state, which other readers then see.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ReportChannelsRevenuePill(private val revenueMetric: MutableState<String>) {
    @Composable
    operator fun invoke() {
        ReportRevenuePill(selected = revenueMetric.value, onSelect = remember { { v: String -> revenueMetric.value = v } })
    }
}
