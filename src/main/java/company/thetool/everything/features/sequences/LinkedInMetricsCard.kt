/*
 * Draws a LinkedIn stat card that shows a raw count instead of a rate, with its labels switched by
 * person mode.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** LinkedIn overview card: People Contacted (person mode) or Total Sent. */
internal class LinkedInMetricsCard(
    private val person: Boolean,
    private val base: Int,
    private val cAdd: Color,
) {
    @Composable
    operator fun invoke(md: Modifier) {
        // Value is base as plain text, and the rate slot holds a label. For example, person=false
        // with base=12 shows 12 beside Total Sent.
        SeqStatCard(
            if (person) "People Contacted" else "Total Sent",
            base.toString(),
            md,
            rate = if (person) "Person Contacted" else "Total Sent",
            rateColor = cAdd,
        )
    }
}
