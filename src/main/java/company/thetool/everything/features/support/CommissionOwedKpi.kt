/*
 * Shows commission owed as a money-formatted KPI tile, tinted with the adaptive mauve colour and
 * captioned "intro fees + rev share".
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.Adaptive

internal class CommissionOwedKpi(private val k: PartnerKpis) {
    @Composable
    fun Content(m: Modifier) {
        SupportKpi("Commission owed", PartnerFormat.money(k.commission), m, Adaptive.current(SupportColors.mauve), "intro fees + rev share")
    }
}
