/*
 * Binds a lazy-list search field to the store's search text, showing its current value and writing
 * every edit straight back. The field is inset by the kit's gutter on both sides and by 10 dp
 * below.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Metrics

internal class SearchFieldItem(private val store: CustomersStore) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SupportSearchField(
            "Search customers…",
            store.search,
            onChange = { store.search = it },
            modifier = Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 10.dp),
        )
    }
}
