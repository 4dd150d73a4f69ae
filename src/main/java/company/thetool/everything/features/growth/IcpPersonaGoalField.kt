/*
 * Shows a single-choice picker over the shared icpGoals options and stores the chosen value in the
 * caller's goal state.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class IcpPersonaGoalField(
    private val goalDelegate: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        var goal by goalDelegate
        FormChoice(icpGoals, goal) {
            goal = it
        }
    }
}
