/*
 * Shows the partner count from the shared KPI values as a number-formatted tile in the tile's
 * default colour.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class PartnersKpiPartners(private val kpis: PartnersKpis) {
    @Composable
    operator fun invoke(m: Modifier) {
        SupportKpi("Partners", PartnerFormat.num(kpis.partners), m)
    }
}
