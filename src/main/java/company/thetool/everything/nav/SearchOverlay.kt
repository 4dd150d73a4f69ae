/*
 * Supplies the search overlay's content, which shows SearchCard and handles back by closing the
 * overlay.
 */
package company.thetool.everything.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import company.thetool.everything.features.search.SearchCard

/** The search overlay layer, dismissed by back. */
internal fun searchOverlay(nav: AppNav): @Composable AnimatedVisibilityScope.() -> Unit = {
    BackHandler {
        nav.searchOpen = false
        // Back also clears pickHandler, so none stays set once the overlay closes.
        nav.pickHandler = null
    }
    SearchCard()
}
