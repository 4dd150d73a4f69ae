/*
 * Renders one platform's block of search results as a lazy-list item. It passes the platform and
 * trimmed query to PlatformSearchSection, gives that section a callback that runs closeSearch with
 * this nav, and closes the block with a divider.
 */
package company.thetool.everything.features.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Adaptive

@Composable
internal fun LazyItemScope.PlatformItem(
    platform: SearchPlatform,
    trimmed: String,
    nav: AppNav
) {
    PlatformSearchSection(platform, trimmed) { closeSearch(nav) }
    // The divider sits 6dp below the section and uses the theme border colour resolved through
    // Adaptive.
    Box(Modifier
        .padding(top = 6.dp)
        .fillMaxWidth()
        .height(1.dp)
        .background(Adaptive.current(SearchTheme.border)))
}
