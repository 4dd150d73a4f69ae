/*
 * Shows the intros count from the shared KPI values as a number-formatted tile, tinted with the
 * slate support colour passed through Adaptive.current.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import company.thetool.everything.ui.kit.Adaptive

internal class PartnersKpiIntros(private val kpis: PartnersKpis) {
    @Composable
    operator fun invoke(m: Modifier) {
        SupportKpi("Intros", PartnerFormat.num(kpis.intros), m, Adaptive.current(SupportColors.slate))
    }
}
