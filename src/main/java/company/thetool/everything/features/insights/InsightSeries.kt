package company.thetool.everything.features.insights

import androidx.compose.ui.graphics.Color

/** A drawn line: its id, label, color and values. */
data class InsightSeries(
    val id: String,
    val label: String,
    val color: Color,
    val values: List<Double>,
)
