/*
 * Composable lazy-list header that reads the searching flag and the query during composition, so
 * it redraws when either changes. It writes each typed query back to the query state, while the
 * flag is only read here.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SkillsSearchHeader(
    private val searchingState: MutableState<Boolean>,
    private val searchState: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        val searching = searchingState.value
        val s = searchState.value
        SearchOrTitle(
            title = "Skills",
            searching = searching,
            query = s,
            placeholder = "Search skills...",
            onQueryChange = { searchState.value = it },
        )
    }
}
