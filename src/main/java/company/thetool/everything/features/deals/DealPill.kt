/*
 * Draws the brief pill's sparkles icon and its label, which depends on whether a run is pending
 * and whether a brief exists.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.features.records.RecordBriefFormat
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView

@Composable
internal fun RowScope.DealPill(pending: Boolean, bullets: List<RecordBriefFormat.Bullet>) {
    IconView(Icon.sparkles, size = 12.dp)
    // Pending with no bullets reads Generating, and idle with bullets reads Recalibrate.
    DealPillText(if (pending) (if (bullets.isEmpty()) "Generating" else "Recalibrating") else if (bullets.isEmpty()) "Generate" else "Recalibrate")
}
