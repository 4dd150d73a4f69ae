/*
 * Lists every active filter in the store's query as a row titled by RecordFilterOps.chipTitle,
 * then adds a "Clear all filters" action at the end. Tapping a filter row puts that filter's field
 * key into the shared editing state. Clearing gives a light haptic and assigns a new query with an
 * empty filter list.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

internal class RecordFilterSheetFilterRows(
    private val store: RecordListStore,
    private val editing: MutableState<String?>
) {
    @Composable
    fun ColumnScope.Content() {
        store.query.filters.forEach { filter ->
            val field = store.filterField(filter.field)
            FilterRow(
                title = RecordFilterOps.chipTitle(filter, field),
                value = null,
                onClick = { setRecordFilterSheetEditing(editing, filter.field) }
            )
        }
        // This action is drawn even when there are no filters, and tapping it then still assigns a
        // query with an empty list. tap comes before padding in the chain, so the padded area also
        // responds to touches.
        Text(
            "Clear all filters",
            style = Type.sans(16.sp, color = Palette.danger),
            modifier = Modifier
                .fillMaxWidth()
                .tap(pressScale = 1f) {
                    Haptic.light()
                    // copy keeps every other part of the query unchanged and replaces only the
                    // filter list.
                    store.query = store.query.copy(filters = emptyList())
                }
                .padding(horizontal = 16.dp, vertical = 13.dp)
        )
    }
}
