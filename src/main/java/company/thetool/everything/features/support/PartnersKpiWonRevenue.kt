/*
 * Shows the won-revenue figure from the shared KPI values as a money-formatted tile, tinted with
 * the sage support colour passed through Adaptive.current.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import company.thetool.everything.ui.kit.Adaptive

internal class PartnersKpiWonRevenue(private val kpis: PartnersKpis) {
    @Composable
    operator fun invoke(m: Modifier) {
        SupportKpi("Won revenue", PartnerFormat.money(kpis.wonRevenue), m, Adaptive.current(SupportColors.sage))
    }
}
