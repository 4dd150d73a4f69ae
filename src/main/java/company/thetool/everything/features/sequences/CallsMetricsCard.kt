/*
 * Draws a calls stat card whose headline is a rate built from the booked and connected counts.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Calls overview card: Connect → Meeting rate. */
internal class CallsMetricsCard(
    private val booked: Int,
    private val connected: Int,
    private val cMeet: Color,
) {
    @Composable
    operator fun invoke(md: Modifier) {
        // Booked goes first and connected second, the same numerator-then-base order the email
        // card uses.
        SeqStatCard(
            "Connect \u2192 Meeting",
            SeqRate.capped(booked, connected),
            md,
            rateColor = cMeet,
        )
    }
}
