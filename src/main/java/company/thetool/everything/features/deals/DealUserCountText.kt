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
 * The deal's user count; tapping it prompts for a new value.
 *
 * @constructor Creates a new deal user count text.
 *
 * @property deal The deal whose user count is shown.
 * @property prompt The field currently being prompted for.
 */
internal class DealUserCountText(
    private val deal: DealRecord,
    private val prompt: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null userCount shows "Add" in the secondary colour to mark an empty field; tapping
        // sets prompt to "user_count", naming this field as the one prompted for.
        Text(
            deal.userCount?.toString() ?: "Add",
            style = Type.sans(15.sp, color = if (deal.userCount == null) Palette.secondary else Palette.ink),
            modifier = Modifier.tap { prompt.value = "user_count" }
        )
    }
}
