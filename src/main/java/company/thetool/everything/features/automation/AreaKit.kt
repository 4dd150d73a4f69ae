/*
 * Renders a wrapping row of toggleable chips for picking several values from labelled options. The
 * caller owns the selection: each tap builds a new list and hands it to onChange, and the chips
 * only reflect the selected set passed back in. The emitted list always follows the order of
 * options rather than the order of taps.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import kotlin.Pair
import kotlin.Unit

/** With [emptyMeansAll], an empty selection shows every chip as selected. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChoiceChips(
    options: List<Pair<String, String>>,
    selected: Set<String>,
    emptyMeansAll: Boolean,
    onChange: (List<String>) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        for ((value, label) in options) {
            // A chip is lit when its value is selected, or when every chip is shown as selected
            // because nothing is.
            val on = value in selected || (emptyMeansAll && selected.isEmpty())
            Row(
                modifier = Modifier.height(32.dp)
                    .clip(capsule)
                    .background(if (on) Palette.oat else Palette.field)
                    .tap {
                        Haptic.selection()
                        // When every chip is shown lit only because nothing is selected, the
                        // toggle starts from all options. With options a, b and c, tapping b then
                        // emits [a, c].
                        val base = if (emptyMeansAll && selected.isEmpty()) {
                            options.map { it.first }.toSet()
                        } else selected
                        val toggled = if (value in base) base - value else base + value
                        // Filtering through options keeps option order and drops selected values
                        // that no option has. Deselecting the last chip emits an empty list, and
                        // with emptyMeansAll that lights every chip again.
                        onChange(options.map { it.first }.filter { it in toggled })
                    }
                    .padding(horizontal = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (on) {
                    // Only lit chips get the check icon, so a chip widens when it is selected.
                    IconView(Icon.check, 11.dp)
                }
                Text(
                    label,
                    style = Type.sans(13.sp, color = Palette.ink),
                )
            }
        }
    }
}
