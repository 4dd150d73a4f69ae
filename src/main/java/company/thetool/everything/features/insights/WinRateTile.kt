/*
 * Shows the "win_rate" entry from stats as a whole-number percentage in a success-accented KPI
 * tile.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

// Win rate tile, shown as a whole percentage.
internal class WinRateTile(
    private val stats: J,
    private val badge: @Composable (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The int reading gets a "%" suffix, and the badge callback receives the key "win_rate".
        InsightKpiTile(
            label = "Win Rate",
            value = "${(stats[("win_rate")].int)}%",
            accent = InsightPalette.success,
            badge = { badge("win_rate") },
        )
    }
}
