/*
 * Renders the brief's Footer from the store as a lazy list item.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.FooterItem(store: BriefStore) {
  Footer(store)
}
