/*
 * Places the deal buckets inside a lazy list item, giving them 14dp of space above and 6dp below.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DealBucketsItem(store: DealsStore) {
    DealBuckets(store, Modifier.padding(top = 14.dp, bottom = 6.dp))
}
