/*
 * Builds the top row of a record list with a search field, a filter button, the saved-views menu
 * and a layout toggle. The caller owns searchText and showFilters, and this row only writes to
 * them. The row reads store.query and both reads and writes store.board, whose toggle flips the
 * flag with xor true, so true becomes false and false becomes true.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.SearchField

/** The search-and-tools pill row. */
@Composable
internal fun LazyItemScope.RecordListHeaderItem(
    store: RecordListStore,
    searchText: MutableState<String>,
    showFilters: MutableState<Boolean>
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Metrics.gutter)
            .padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each edit is written back only into searchText and never into the store. A weight of 1
        // gives the field all the width the buttons leave.
        SearchField(
            searchText.value,
            { it: String -> searchText.value = it },
            "Search",
            Modifier.weight(1.0f),
            38.dp
        )
        // The third argument is true whenever store.query.filters holds any entry. Tapping only
        // sets showFilters to true.
        RecordRoundButton(
            Icon.sliders,
            "Filter",
            store.query.filters.isNotEmpty(),
            { showFilters.value = true }
        )
        // The menu receives the whole store rather than a slice of it.
        SavedViewsMenu(store)
        // Toggles between the table and the board layout.
        RecordRoundButton(
            (if (store.board) Icon.list else Icon.grid),
            (if (store.board) "Table view" else "Board view"),
            onClick = {
                Haptic.selection()
                store.board = (store.board) xor true
            }
        )
    }
}
