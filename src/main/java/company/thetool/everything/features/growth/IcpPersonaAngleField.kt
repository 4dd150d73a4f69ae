/*
 * Shows a multi-line text area for how to pitch the persona, bound to a MutableState the caller
 * owns so edits land in the shared form state.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class IcpPersonaAngleField(
    private val angleDelegate: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        var angle by angleDelegate
        FormArea("How to pitch them", angle) {
            angle = it
        }
    }
}
