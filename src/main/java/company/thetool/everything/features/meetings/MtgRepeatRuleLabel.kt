/*
 * Shows the repeat row's title by looking up the current rule id among the id-to-label pairs.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MtgRepeatRuleLabel(
    private val options: List<Pair<String, String>>,
    private val repeatRule: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        // The first pair with a matching id wins; with no match the title reads "Does not repeat".
        val selected = options
            .firstOrNull { (id, _) -> id == repeatRule.value }
            ?.second
            ?: "Does not repeat"

        MtgMenuRowLabel(title = selected)
    }
}
