/*
 * Shows a single-line text input for a free-form goal and writes each edit back into the
 * MutableState the caller passed in.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class IcpPersonaCustomGoalField(
    private val goalCustomDelegate: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        var goalCustom by goalCustomDelegate
        FormText("What you want from them", goalCustom) {
            goalCustom = it
        }
    }
}
