package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Metrics

@Composable
internal fun PartnersKpisItem(data: PartnersData) {
    val kpis = data.kpis
    Box(Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 16.dp)) {
        // All six tiles read the same kpis value, taken once from data; the list order is the
        // order the tiles are handed to SupportGrid.
        SupportGrid(
            listOf(
                { PartnersKpi1(kpis) },
                { PartnersKpi2(kpis) },
                { PartnersKpi3(kpis) },
                { PartnersKpi4(kpis) },
                { PartnersKpi5(kpis) },
                { PartnersKpi6(kpis) },
            ),
        )
    }
}
