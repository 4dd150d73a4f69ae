/*
 * Lays out six partner KPI cards, all built from the same kpis snapshot, inside a grid with the
 * shared horizontal gutter and 16dp of space below. Each card is wrapped in a lambda so
 * SupportGrid decides where it is composed. The list order sets the card order.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Metrics

@Composable
internal fun PartnersKpisItem(data: PartnersData) {
    val kpis = data.kpis
    Box(Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 16.dp)) {
        SupportGrid(
            listOf(
                { PartnersKpiPartners(kpis)(Modifier.fillMaxWidth()) },
                { PartnersKpiIntros(kpis)(Modifier.fillMaxWidth()) },
                { PartnersKpiSignups(kpis)(Modifier.fillMaxWidth()) },
                { PartnersKpiDeals(kpis)(Modifier.fillMaxWidth()) },
                { PartnersKpiWonRevenue(kpis)(Modifier.fillMaxWidth()) },
                { PartnersKpiCommission(kpis)(Modifier.fillMaxWidth()) },
            ),
        )
    }
}
