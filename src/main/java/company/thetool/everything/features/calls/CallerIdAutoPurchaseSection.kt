/*
 * Renders a settings card with a switch that turns automatic caller-ID number purchase on or off,
 * plus a note counting the numbers already bought that way. Flipping the switch writes the new
 * value into the shared autoPurchase state, then calls updateCallerIdSettings on the given scope,
 * which also sets local presence as confirmed. The count is recomputed from numbers on each
 * recomposition, so it tracks any change the caller makes to that list.
 */
package company.thetool.everything.features.calls

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.bool
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Controls automatic caller-ID number purchase. */
@Composable
fun AnimatedVisibilityScope.CallerIdAutoPurchaseSection(
    scope: CoroutineScope,
    autoPurchase: MutableState<Boolean>,
    numbers: MutableState<List<JsonObject>>,
) {
    WellBox {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Buy numbers automatically", style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
                Text(
                    "When no number matches a prospect's area code, add one to the workspace " +
                        "and keep it in the pool. Off means those calls use your fallback number instead.",
                    style = Type.sans(11.sp, color = Palette.secondary),
                )
            }
            BrandSwitch(autoPurchase.value) {
                // The local state is set before the settings call, so the switch moves at once.
                autoPurchase.value = it
                scope.updateCallerIdSettings(
                    mapOf("localPresenceAutoPurchase" to it, "localPresenceConfirmed" to true),
                )
            }
        }
        // Only entries where bool returns exactly true are counted; false or null results are
        // skipped.
        val bought = numbers.value.count { bool(it, "is_pool") == true }
        // With zero the note is hidden; 1 gives "1 number", 3 gives "3 numbers".
        if (bought > 0) {
            Text(
                "$bought number${if (bought == 1) "" else "s"} bought this way so far. " +
                    "They're marked Auto in the list and can be released any time.",
                style = Type.sans(10.sp, color = Palette.secondary),
            )
        }
    }
}
