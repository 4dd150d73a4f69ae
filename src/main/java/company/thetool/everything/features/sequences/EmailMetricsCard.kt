/*
 * Draws an email stat card that shows a reply rate built from the replied and base counts.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Email overview card: Reply Rate. */
internal class EmailMetricsCard(
    private val replied: Int,
    private val base: Int,
    private val cReply: Color,
) {
    @Composable
    operator fun invoke(md: Modifier) {
        // Formatting, including any zero base, is left entirely to SeqRate.capped.
        SeqStatCard(
            "Reply Rate",
            SeqRate.capped(replied, base),
            md,
            rateColor = cReply,
        )
    }
}
