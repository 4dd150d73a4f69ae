/*
 * Puts the Links page heading into a lazy list item through the shared PageTitle.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.PageTitle

@Composable
internal fun LazyItemScope.LinksScreenTitle() {
    PageTitle("Links")
}
