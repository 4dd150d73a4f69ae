/*
 * Renders the show-as menu row label: exactly busy shows Busy, and any other mtgComposerShowAs
 * value shows Free.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ShowAsLabelContent(
    private val showAs: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        MtgMenuRowLabel(if (showAs.mtgComposerShowAs == "busy") "Busy" else "Free")
    }
}
