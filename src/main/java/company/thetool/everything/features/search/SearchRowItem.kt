/*
 * Renders one row of a lazy search list, looked up by index, marked selected when its id equals
 * the current selection's id (never when nothing is selected), and shown through RowView inside a
 * horizontally padded box.
 */
package company.thetool.everything.features.search

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav

@Composable
internal fun LazyItemScope.SearchRowItem(
    items: List<SRow>,
    index: Int,
    selected: SRow?,
    nav: AppNav,
    context: Context,
) {
    val row = items[index]
    val isSelected = row.id == selected?.id
    // Keyed on nav, context and row, so the click handler is rebuilt only when one of these
    // changes across recompositions.
    val onClick = remember(nav, context, row) { SearchRowActivate(row, nav, context) }
    Box(
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 0.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        RowView(row = row, selected = isSelected, onClick = onClick)
    }
}
