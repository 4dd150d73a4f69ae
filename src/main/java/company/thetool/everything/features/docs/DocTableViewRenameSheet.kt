/*
 * Supplies the body of a sheet for renaming one table column, using state that the caller owns.
 * Typing changes only the draft, and the table data stays as it is until Save. Save writes the
 * cleaned name into the column's JSON, then sets renaming to null. The header's close action also
 * clears renaming, but it does not write anything.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.meetings.MtgPrimaryButton
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.SheetHeader
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class DocTableViewRenameSheet(
    private val renaming: MutableState<String?>,
    private val draft: MutableState<String>,
    private val data: MutableState<DocTableData>,
    private val onChange: (String) -> Unit,
    private val colId: String,
) {

    /**
     * It is an extension on ColumnScope, so it must be invoked from inside a column-scoped sheet
     * container.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        SheetHeader("Rename column", onClose = { renaming.value = null })
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            BrandField(value = draft.value, onValueChange = { draft.value = it }, label = "Name", singleLine = true)
            // The draft is trimmed before it is written. For example, "  Q3 " is saved as "Q3",
            // and a blank draft is saved as "Untitled". Adding the pair replaces only the column's
            // "name" key and keeps its other fields.
            MtgPrimaryButton("Save", onClick = {
                setColumn(data, onChange, colId) { col ->
                    JsonObject(col + ("name" to JsonPrimitive(draft.value.trim().ifEmpty { "Untitled" })))
                }
                renaming.value = null
            })
        }
    }
}
