/*
 * Lazy list header item that draws the fixed page title "Frameworks" and passes the supplied
 * switcher to PageTitle unchanged.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.PageTitle

internal class PageTitleItem(
    private val switcher: PageBarSwitcher,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        PageTitle(
            title = "Frameworks",
            switcher = switcher,
        )
    }
}
