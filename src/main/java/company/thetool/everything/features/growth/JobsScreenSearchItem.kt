/*
 * Lazy-list item that renders the jobs search field, bound to the shared search state.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.SearchField

internal class JobsScreenSearchItem(private val search: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Edits go through setJobsScreenSearch rather than writing the state directly, and the
        // field gets gutter-wide horizontal padding.
        SearchField(
            search.value,
            { setJobsScreenSearch(search, it) },
            "Search jobs…",
            Modifier.padding(horizontal = Metrics.gutter),
            44.dp,
            true
        )
    }
}
