/*
 * Sizes the panel surface from its constructor values and passes the caller's column content
 * straight to PanelSurface; calling the instance composes it.
 */
package company.thetool.everything.ui.kit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The panel body: a fixed [width] when given, else 220–320 dp wide, capped at [maxH] tall. */
internal class AnchoredPanelContent(
    private val width: Dp?,
    private val maxH: Dp,
    private val content: @Composable ColumnScope.() -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Width and height constraints chain on one Modifier, so a null width never drops the
        // height cap; with width null and maxH 400.dp, the panel is 220–320 dp wide and at most
        // 400 dp tall.
        PanelSurface(
            modifier = ( if ( width != null ) Modifier.width( width ) else Modifier.widthIn( min = 220.dp, max = 320.dp ) )
                .heightIn( max = maxH ),
            content = content,
        )
    }
}
