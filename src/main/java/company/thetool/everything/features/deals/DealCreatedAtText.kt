/*
 * Shows a deal's creation day as secondary-colored 14sp text, falling back to a dash when
 * DealFormat.longDay returns null.
 */
package company.thetool.everything.features.deals

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun DealCreatedAtText(deal: DealRecord) {
    Text(
        text = DealFormat.longDay(deal.createdAt) ?: "-",
        style = Type.sans(14.sp, color = Palette.secondary),
    )
}
