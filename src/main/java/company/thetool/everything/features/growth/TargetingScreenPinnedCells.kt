/*
 * Lays out one company's pinned cells across a row: for each entry in companyColumns it draws a
 * fixed-width box holding CompanyCell, fed the entry key, the row's SJ and the current match
 * counts.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.settings.SJ

internal class TargetingScreenPinnedCells(val matchCounts: (MutableState<Map<String, SJ>?>)) {
    @Composable
    fun RowScope.Content(j: SJ) {
        for ((key, column) in companyColumns) {
            val width = column.second
            // Width is applied before padding, so a width of 200 gives a 200.dp box with 176.dp
            // left for the cell after 12.dp on each side.
            Box(Modifier.width(width.dp).padding(horizontal = 12.dp), contentAlignment = Alignment.TopStart) {
                CompanyCell(key, j, matchCounts.readMatchCounts())
            }
        }
    }
}
