/*
 * Holds one metric line's key, label, count, optional rate text, colour and muted flag.
 */
package company.thetool.everything.features.sequences

import androidx.compose.ui.graphics.Color

internal data class SeqMetricRow(
    val key: String,
    val label: String,
    val value: Int,
    val rateText: String? = null,
    val color: Color,
    val muted: Boolean = false,
)
