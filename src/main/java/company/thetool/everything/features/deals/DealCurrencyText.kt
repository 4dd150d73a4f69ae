package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/**
 * The deal's currency label.
 *
 * @constructor Creates a new deal currency text.
 *
 * @property deal The deal whose currency is shown.
 */
internal class DealCurrencyText(
    private val deal: DealRecord
) : @Composable () -> Unit {
    /**
     * Shows deal.currency exactly as stored, with no formatting; the 6 dp bottom padding separates
     * it from the content laid out beneath.
     */
    @Composable
    override fun invoke() {
        Text(
            deal.currency,
            style = Type.sans(13.sp, color = Palette.secondary),
            modifier = Modifier.padding(bottom = 6.dp)
        )
    }
}
