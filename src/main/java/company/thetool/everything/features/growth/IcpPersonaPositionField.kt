/*
 * Shows a three-way choice that places the persona above, at or below a target level.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class IcpPersonaPositionField(
    private val positionDelegate: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        var position by positionDelegate
        // The state holds the lowercase key such as "target", not the capitalised label, so code
        // reading it must compare against the keys.
        FormChoice(
            listOf("above" to "Above", "target" to "Target", "below" to "Below"), position
        ) {
            position = it
        }
    }
}
