/*
 * Lazy-list item that shows the Job Board page title and passes along the page bar switcher, which
 * may be null.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.PageTitle

internal class JobsScreenTitleItem(private val switcher: PageBarSwitcher?) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PageTitle("Job Board", switcher)
    }
}
