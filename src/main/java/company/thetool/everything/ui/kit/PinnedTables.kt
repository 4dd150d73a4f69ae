package company.thetool.everything.ui.kit

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A whole pinned table: [columns] are `key to (header, width in dp)`; the first column is frozen
 * on the left and the rest scroll sideways together with [scroll]. [cell] draws one cell from its
 * column key and row. A tap on a row calls [onRowClick], a long press [onRowLongPress];
 * [footer] follows the rows, then a "Show more" row while [onShowMore] is given.
 *
 * Inside a parent that scrolls vertically the table takes its rows' height instead of scrolling
 * itself.
 */
@Composable
fun <T> PinnedTable(
    columns: List<Pair<String, Pair<String, Int>>>,
    rows: List<T>,
    scroll: PinnedTableScroll = rememberPinnedTableScroll(),
    onRowClick: (T) -> Unit = {},
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    onRowLongPress: ((T) -> Unit)? = null,
    onRowLongClick: ((T) -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    onShowMore: (() -> Unit)? = null,
    cell: @Composable (String, T) -> Unit,
) {
    val pinned = columns.firstOrNull() ?: return
    val rest = columns.drop(1)
    val longPress = onRowLongPress ?: onRowLongClick
    BoxWithConstraints(modifier) {
        val bounded = if (constraints.hasBoundedHeight) Modifier else Modifier.heightIn(max = 36.dp + 64.dp * rows.size + 240.dp)
        LazyColumn(Modifier.fillMaxWidth().then(bounded), contentPadding = contentPadding) {
            pinnedTable(
                rows = rows.withIndex().toList(),
                key = { it.index },
                scroll = scroll,
                pinWidth = pinned.second.second.dp,
                onTap = { onRowClick(it.value) },
                onLongPress = longPress?.let { press -> { row -> press(row.value) } },
                pinHeader = {
                    Text(
                        pinned.second.first,
                        modifier = Modifier.padding(horizontal = 12.dp),
                        maxLines = 1,
                        style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.75f)),
                    )
                },
                header = { rest.forEach { (_, head) -> PinnedTableStyle.Head(head.first, head.second.dp) } },
                pin = { row -> Box(Modifier.padding(horizontal = 12.dp)) { cell(pinned.first, row.value) } },
                cells = { row ->
                    rest.forEach { (key, head) ->
                        Box(Modifier.width(head.second.dp).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
                            cell(key, row.value)
                        }
                    }
                },
            )
            if (footer != null) item("pinned-footer") { footer() }
            if (onShowMore != null) {
                item("pinned-more") {
                    Box(
                        Modifier.fillMaxWidth().tap(onClick = onShowMore).padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("Show more", style = Type.sans(14.sp, FontWeight.Medium, Palette.secondary)) }
                }
            }
        }
    }
}
