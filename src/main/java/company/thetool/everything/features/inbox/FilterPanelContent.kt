/*
 * Shows the filter panel in a column, with a close action that clears the shared open flag.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.FilterPanelContent(
    state: FeedState,
    tab: InboxTab,
    filterOpen: MutableState<Boolean>,
) {
    // The remembered close lambda stays the same instance across recompositions.
    FilterPanel(state, tab, remember { { filterOpen.value = false } })
}
