/*
 * Draws the list header as the Workflows title or a search field, following the caller's searching
 * flag, and writes each typed query back to model.search.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class WorkflowsSearchBar(
    private val model: WorkflowsModel,
    private val searching: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
  // searching is only read here. Its owner flips it, and this header never changes it.
  SearchOrTitle(
          title = "Workflows",
          searching = searching.value,
          query = model.search,
          placeholder = "Search workflows...",
          onQueryChange = { model.search = it },
      )
    }
}
