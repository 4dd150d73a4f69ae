/*
 * Shows the partner's won revenue as a money-formatted KPI tile, using the same adaptive sage tint
 * as the won-deals tile.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.Adaptive

internal class WonRevenueKpi(private val k: PartnerKpis) {
    @Composable
    fun Content(m: Modifier) {
        SupportKpi("Won revenue", PartnerFormat.money(k.wonRevenue), m, Adaptive.current(SupportColors.sage))
    }
}
