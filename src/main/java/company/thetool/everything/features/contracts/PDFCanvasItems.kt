/*
 * Supplies a reusable lazy-list item that only takes up vertical space in a list.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object PDFCanvasItems {
    /**
     * The Box has no content, so it draws nothing and only adds 120 dp of height.
     */
    val reservedSpace: @Composable (LazyItemScope.() -> Unit) = {
        Box(Modifier.height(120.dp))
    }
}
