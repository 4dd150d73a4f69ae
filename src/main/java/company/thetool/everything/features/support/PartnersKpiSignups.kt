/*
 * Shows the signups count from the shared KPI values as a number-formatted tile in the tile's
 * default colour.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class PartnersKpiSignups(private val kpis: PartnersKpis) {
    @Composable
    operator fun invoke(m: Modifier) {
        SupportKpi("Signups", PartnerFormat.num(kpis.signups), m)
    }
}
