package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Logo of the deal's first company. */
@Composable
internal fun DealLogoItem(store: DealsStore, deal: DealRecord) {
    // If the deal has no companies, firstOrNull passes null, so DealLogo is called with no
    // company.
    DealLogo(store.companies(deal.id).firstOrNull(), size = 36.dp)
}
