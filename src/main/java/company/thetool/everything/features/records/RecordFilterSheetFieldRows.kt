/*
 * Lists one row per filterable field, each showing that field's current filter from the store's
 * query, or no value when no filter targets it. Tapping a row puts that field's key into the
 * shared editing state. A filter with values but no displayValue shows them comma-joined, for
 * example ["a","b"] becomes "a, b".
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RecordFilterSheetFieldRows(
    private val fields: List<RecordFilterField>,
    private val store: RecordListStore,
    private val editing: MutableState<String?>
) {
    @Composable
    fun ColumnScope.Content() {
        // find returns only the first filter whose field matches, so a second filter on the same
        // key is not reflected in this row.
        fields.forEach { field ->
            val chip = store.query.filters.find { it.field == field.key }
            // Nullary operators show their own label; others show the chosen values.
            val value = chip?.let {
                if (RecordFilterOps.isNullary(it.operator)) RecordFilterOps.label(it.operator)
                else it.displayValue ?: it.values.joinToString(", ")
            }
            FilterRow(
                title = field.label,
                value = value,
                onClick = { setRecordFilterSheetEditing(editing, field.key) }
            )
        }
    }
}
