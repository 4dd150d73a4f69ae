/*
 * Shows ScopedBriefContent for the given scoped string as a lazy list item.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.ScopedContentItem(scoped: String) {
  ScopedBriefContent(scoped)
}
