/*
 * Shows the deals-sourced count from the shared KPI values as a number-formatted tile, tinted with
 * the mauve support colour passed through Adaptive.current.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import company.thetool.everything.ui.kit.Adaptive

internal class PartnersKpiDeals(private val kpis: PartnersKpis) {
    @Composable
    operator fun invoke(m: Modifier) {
        SupportKpi("Deals sourced", PartnerFormat.num(kpis.deals), m, Adaptive.current(SupportColors.mauve))
    }
}
