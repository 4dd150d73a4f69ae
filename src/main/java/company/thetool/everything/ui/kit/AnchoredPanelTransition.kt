/*
 * Puts the dismiss callback and height cap into composition locals, then composes
 * AnchoredPanelContent inside them, so code nested in the panel reads both without extra
 * parameters.
 */
package company.thetool.everything.ui.kit

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Dp

/** Content of the panel's animated visibility: provides the dismiss callback and max height to the panel. */
internal class AnchoredPanelTransition(
    private val onDismiss: () -> Unit,
    private val maxH: Dp,
    private val width: Dp?,
    private val content: @Composable ColumnScope.() -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
    ) {
        CompositionLocalProvider(
            LocalPanelDismiss provides onDismiss,
            LocalPanelMaxHeight provides maxH,
        ) {
            // A new content object is built on each recomposition and called at once; maxH feeds
            // both the local and the surface's height cap.
            AnchoredPanelContent(width, maxH, content)()
        }
    }
}
