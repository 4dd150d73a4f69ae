/*
 * Header item for the call history list. It shows a search field above the chip row. Both are
 * bound to states the caller owns, so typing or tapping a chip writes straight into search,
 * direction or disposition.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.SearchField

@Composable
internal fun LazyItemScope.CallHistoryListItem(
    search: androidx.compose.runtime.MutableState<String>,
    dispositions: List<String>,
    direction: androidx.compose.runtime.MutableState<String>,
    disposition: androidx.compose.runtime.MutableState<String>,
) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
    ) {
        // The gutter padding is set here because the column adds only bottom padding.
        SearchField(
            value = search.value,
            onValueChange = { search.value = it },
            placeholder = "Search calls...",
            modifier = Modifier.padding(horizontal = Metrics.gutter),
            height = 40.dp,
        )
        // CallHistoryChips is a RowScope extension, so ChipScroller's content lambda must have a
        // RowScope receiver.
        ChipScroller {
            CallHistoryChips(dispositions, direction, disposition)
        }
    }
}
