/*
 * Shows the partner's won-deal count as a number-formatted KPI tile, tinted with the adaptive sage
 * colour.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.Adaptive

internal class WonDealsKpi(private val k: PartnerKpis) {
    @Composable
    fun Content(m: Modifier) {
        SupportKpi("Won deals", PartnerFormat.num(k.wonDeals), m, Adaptive.current(SupportColors.sage))
    }
}
