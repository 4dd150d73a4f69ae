/*
 * Places the search overlay built by `searchOverlay` in a rounded, shadowed card pinned to the top
 * of the screen. The card clears the status bar and rises above the keyboard. It passes its
 * AnimatedVisibilityScope on to the overlay, so the overlay can animate with the sheet.
 */
package company.thetool.everything.nav

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette

/**
 * The global search sheet: a card hanging from the top of the screen, above the backdrop, that
 * holds the search overlay ([searchOverlay]: back closes it).
 */
@Composable
fun AnimatedVisibilityScope.SearchSheet(nav: AppNav) {
    // Rebuilt only when a different AppNav arrives, not on every recomposition.
    val content = remember(nav) { searchOverlay(nav) }
    // One shape serves the shadow and the clip, so the shadow follows the same rounded corners.
    val shape = ContinuousShape(26.dp)
    // Status bar and keyboard insets are applied before the margins, so the card stays clear of
    // both.
    Box(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .imePadding()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .shadow(24.dp, shape, ambientColor = Color.Black.copy(alpha = 0.18f))
                .clip(shape)
                .background(Palette.panel),
        ) {
            // The sheet's visibility scope is handed on, so the overlay can tie its own animations
            // to it.
            content(this@SearchSheet)
        }
    }
}
