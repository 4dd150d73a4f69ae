/*
 * Holds one bar's identity, display label, numeric value and fill color.
 */
package company.thetool.everything.features.insights

import androidx.compose.ui.graphics.Color

data class InsightBarDatum(
    val id: String,
    val label: String,
    val value: Double,
    val color: Color,
)
