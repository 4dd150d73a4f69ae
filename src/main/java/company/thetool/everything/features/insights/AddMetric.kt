package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

/** Metric picker label: "Add another metric" once one is chosen. */
internal fun addMetric(chosen: List<String>) = @Composable {
    // Only whether any metric is chosen matters here, not how many.
    SelectLabel(if (chosen.isEmpty()) "Pick a metric" else "Add another metric", add = true)
}
