package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import company.thetool.everything.ui.kit.Adaptive

/** KPI card showing the partner's intro count. */
@Composable
internal fun PartnerKpiCard(kpis: PartnerKpis, modifier: Modifier) = SupportKpi(
    "Intros", PartnerFormat.num(kpis.intros), modifier,
    tone = Adaptive.current(SupportColors.slate),
)
