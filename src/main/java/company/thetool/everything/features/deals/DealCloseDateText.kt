package company.thetool.everything.features.deals

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/**
 * The deal's expected close date; tapping it opens the date picker.
 *
 * @constructor Creates a new deal close date text.
 *
 * @property deal The deal whose close date is shown.
 * @property datePick The date field currently being picked.
 */
internal class DealCloseDateText(
    private val deal: DealRecord,
    private val datePick: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The placeholder appears whenever longDay returns null, but the grey colour depends only
        // on expectedCloseDate being null. Tapping sets datePick to "expected_close_date", naming
        // the field being picked.
        Text(
            DealFormat.longDay(deal.expectedCloseDate) ?: "Pick a date",
            style = Type.sans(15.sp, color = if (deal.expectedCloseDate == null) Palette.secondary else Palette.ink),
            modifier = Modifier.tap { datePick.value = "expected_close_date" }
        )
    }
}
