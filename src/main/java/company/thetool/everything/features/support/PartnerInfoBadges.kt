package company.thetool.everything.features.support

import androidx.compose.runtime.Composable

import company.thetool.everything.ui.kit.Adaptive

/** Badges: partner chip, then territory and sales role (each omitted when unset). */
@Composable
internal fun PartnerInfoBadges(partner: PartnerInfo) {
    SupportBadge("Partner", Adaptive.current(SupportColors.slate))
    // An empty territory string counts as unset, so no blank badge appears.
    val territory = partner.territory?.takeIf { it.isNotEmpty() }
    if (territory != null) SupportBadge(territory)
    // The role badge shows only when PartnerFormat.role returns non-null.
    PartnerFormat.role(partner.salesRole)?.let { SupportBadge(it) }
}
