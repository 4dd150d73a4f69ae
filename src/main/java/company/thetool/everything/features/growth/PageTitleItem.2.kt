/*
 * A lazy-list item that draws the fixed "Plans" page title and passes PageTitle the switcher the
 * item was built with.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.PageTitle

internal class PageTitleItem(private val switcher: PageBarSwitcher) {

    @Composable
    fun LazyItemScope.Content() {
        PageTitle(title = "Plans", switcher = switcher)
    }
}
