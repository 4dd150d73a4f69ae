package company.thetool.everything.features.insights

import androidx.compose.ui.graphics.Color

/** A named, colored series of values overlaid on a chart. */
data class ChartOverlay(val values: List<Double>, val color: Color, val name: String, val format: (Double) -> String)
