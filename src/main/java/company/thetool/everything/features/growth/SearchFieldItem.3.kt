/*
 * A lazy-list item that draws the search field. searchText reads its text from the shared search
 * state, and each edit goes back through setSearchText. The tab state only chooses the placeholder
 * text.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.SearchField

internal class SearchFieldItem(
    private val search: MutableState<String>,
    private val tab: MutableState<String>,
) {

    @Composable
    fun LazyItemScope.Content() {
        val searchState = searchText(search)
        // Remembered without keys, so one lambda instance is reused across recompositions.
        val onChange = remember { { v: String -> setSearchText(search, v) } }
        SearchField(
            query = searchState, onQueryChange = onChange,
            placeholder = if (currentTab(tab) == "plans") "Search plans…" else "Search templates…",
            modifier = Modifier.padding(horizontal = Metrics.gutter),
            44.dp, true,
        )
    }
}
