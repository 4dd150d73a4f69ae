/*
 * Shows the commission figure from the shared KPI values as a money-formatted tile in the tile's
 * default colour.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class PartnersKpiCommission(private val kpis: PartnersKpis) {
    @Composable
    operator fun invoke(m: Modifier) {
        SupportKpi("Commission owed", PartnerFormat.money(kpis.commission), m)
    }
}
