/*
 * Renders a page title as one lazy list item; Content must be called within a LazyItemScope.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.PageTitle

class PageTitleItem(private val title: String) {
    @Composable
    fun LazyItemScope.Content() {
        PageTitle(title)
    }
}
