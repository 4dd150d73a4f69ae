package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Held as a shared value so every caller receives the same no-op lambda.
 */
internal object PDFCanvasDefaults {
    // Renders nothing for the given page and zoom.
    val noOverlay: @Composable (BoxScope.(page: Int, zoom: Float) -> Unit) = { page, zoom ->
    }
}
