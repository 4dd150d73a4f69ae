/*
 * Shows the partner's active-deal count as a support KPI tile, formatted as a plain number.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ActiveDealsKpi(private val k: PartnerKpis) {
    @Composable
    fun Content(m: Modifier) {
        SupportKpi("Active deals", PartnerFormat.num(k.activeDeals), m)
    }
}
