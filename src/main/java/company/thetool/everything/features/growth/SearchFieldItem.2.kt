/*
 * Builds a lazy-list item holding a search field that is tied to the shared search state. The
 * field shows the value of searchOf(search), and each change is passed to setSearch.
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

internal fun SearchFieldItem(
    search: MutableState<String>,
): @Composable LazyItemScope.() -> Unit = {
    SearchField(
        value = searchOf(search),
        onValueChange = { it: String ->
            setSearch(search, it)
        },
        placeholder = "Search links…",
        modifier = Modifier.padding(horizontal = Metrics.gutter),
        height = 44.dp,
        autoFocus = true,
    )
}
