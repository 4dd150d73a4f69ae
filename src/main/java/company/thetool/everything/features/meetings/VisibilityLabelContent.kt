/*
 * Renders the visibility menu row label by uppercasing the first character of
 * mtgComposerVisibility; for example, private becomes Private.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class VisibilityLabelContent(
    private val visibility: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        MtgMenuRowLabel(visibility.mtgComposerVisibility.replaceFirstChar { it.uppercase() })
    }
}
