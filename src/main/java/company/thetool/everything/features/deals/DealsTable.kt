/*
 * Draws the deals table in two parts that share dealColumns. The pinned header uses only the first
 * entry, while the scrolling header and every row drop that entry and lay out the rest, so header
 * and row cells line up column by column.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.PinnedTableStyle

// The deals table: the name column is pinned, the other dealColumns scroll beside it.

@Composable
internal fun DealsPinnedHeader() {
    val (_, label, w) = dealColumns.first()
    PinnedTableStyle.Head(label, w)
}

@Composable
internal fun RowScope.DealsHeader(store: DealsStore) {
    dealColumns.drop(1).forEach { (_, label, w) -> PinnedTableStyle.Head(label, w) }
}

@Composable
internal fun RowScope.DealsRow(store: DealsStore, deal: DealRecord) {
    // Each cell takes its width from the same entry as its header, with 12dp padding inside, so a
    // column keeps one width in both places.
    dealColumns.drop(1).forEach { (key, _, w) ->
        Box(Modifier.width(w).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
            DealCell(store, key, deal)
        }
    }
}
