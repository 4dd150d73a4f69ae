/*
 * Shows the partner's revenue figure, money-formatted, as the sourced pipeline KPI tile with
 * default styling.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class SourcedPipelineKpi(private val k: PartnerKpis) {
    @Composable
    fun Content(m: Modifier) {
        SupportKpi("Sourced pipeline", PartnerFormat.money(k.revenue), m)
    }
}
