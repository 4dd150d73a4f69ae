/*
 * Lays out one deal as a row of cells, one per entry in dealColumns, each sized to that entry's
 * width and padded 12dp on both sides.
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

@Composable
internal fun RowScope.DealRowItem(store: DealsStore, deal: DealRecord) {
    // Cells follow dealColumns order, and the middle component of each entry is ignored here.
    dealColumns.forEach { (c, _, w) ->
        Box(
            Modifier.width(w).padding(horizontal = 12.dp),
            contentAlignment = Alignment.TopStart
        ) { DealCell(store, c, deal) }
    }
}
