/*
 * Shows a text area for outreach notes on channels, timing and tone, and writes each edit back
 * into the MutableState the caller owns.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class IcpPersonaOutreachField(
    private val outreachDelegate: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        var outreach by outreachDelegate
        FormArea("Channels, timing, tone", outreach) {
            outreach = it
        }
    }
}
