/*
 * Shows the Companies growth tile. It reads the companies count from the totals node and passes
 * it, with a building icon and an adaptive amber color, to GrowthStat inside the caller's
 * modifier.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import company.thetool.everything.features.settings.JsonNode
import company.thetool.everything.features.support.SupportColors
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Icon

internal class CompaniesStat(
    private val totals: JsonNode,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(
        m: Modifier,
    ) {
        // When the count is null, the tile shows "0".
        GrowthStat(
            label = "Companies",
            value = (totals.get("companies").int ?: 0).toString(),
            icon = Icon.building,
            color = Adaptive.current(SupportColors.amber),
            m = m,
        )
    }
}
