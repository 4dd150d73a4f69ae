/*
 * Shows a choice between three tiers and stores the tier as an Int in the caller's state.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class IcpPersonaTierField(
    private val tierDelegate: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        var tier by tierDelegate
        // The keys are the Ints 1, 2 and 3; the "Tier n" text is only a label.
        FormChoice(listOf(1 to "Tier 1", 2 to "Tier 2", 3 to "Tier 3"), tier) {
            tier = it
        }
    }
}
