/*
 * Places the sidebar sections for the given feed model as one lazy list item.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SocialSidebarItem(model: SocialFeedModel) {
    SocialSidebarSections(model)
}
