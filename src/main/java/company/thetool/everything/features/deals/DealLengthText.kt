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
 * The deal's contract length; tapping it opens the length editor.
 *
 * @constructor Creates a new deal length text.
 *
 * @property deal The deal whose contract length is shown.
 * @property lengthOpen Whether the length editor is open.
 */
internal class DealLengthText(
    private val deal: DealRecord,
    private val lengthOpen: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label comes from DealFormat.contractLength on the whole deal, not one field.
        Text(
            DealFormat.contractLength(deal),
            style = Type.sans(15.sp, color = Palette.ink),
            modifier = Modifier.tap {
                // Tapping only sets lengthOpen to true; nothing here closes it or edits the deal.
                lengthOpen.value = true
            }
        )
    }
}
