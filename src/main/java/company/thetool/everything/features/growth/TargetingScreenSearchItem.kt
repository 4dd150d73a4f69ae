/*
 * Renders the search field in the targeting list. The field reads and writes the shared search
 * text, and its placeholder changes with the selected tab, so both states must be passed in.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.SearchField

internal class TargetingScreenSearchItem(val search: (MutableState<String>), val tab: (MutableState<String>)) {
    @Composable
    fun LazyItemScope.Content() {
        // Any tab value other than "companies" gets the personas placeholder.
        val companies = tab.readTab() == "companies"
        SearchField(
            value = search.readSearch(),
            onValueChange = { search.writeSearch(it) },
            placeholder = if (companies) "Search companies..." else "Search personas...",
            modifier = Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 10.dp),
        )
    }
}
