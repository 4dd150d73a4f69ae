/*
 * Renders the forms search box as a lazy list entry. It reads its text from the shared search
 * state through searchText and writes each edit back through setSearchText.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.SearchField
import company.thetool.everything.ui.kit.Metrics

internal class SearchFieldItem(private val search: MutableState<String>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Both reads and writes go through helpers rather than touching search.value directly.
        SearchField(query = searchText(search), onQueryChange = { setSearchText(search, it) },
            placeholder = "Search forms…", modifier = Modifier.padding(horizontal = Metrics.gutter), 44.dp, true)
    }
}
