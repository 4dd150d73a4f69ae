/*
 * Renders a bulk-edit sheet with a field chooser, a value input suited to that field, and an Apply
 * button that writes the value to every selected row. The chosen field, the value, both
 * picker-open flags and the saving flag all live in caller-owned MutableState. Apply runs in the
 * caller's coroutine scope. It sends one bulk "update" request, then patches the in-memory rows,
 * ends the selection, closes the sheet and refreshes counts.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sheet body for editing one field across every selected row. */
@Composable
internal fun ColumnScope.RecordBulkEditBody(
    store: RecordListStore,
    scope: CoroutineScope,
    fields: List<Triple<String, String, String>>,
    fieldState: MutableState<String>,
    value: MutableState<String>,
    fieldOpen: MutableState<Boolean>,
    valueOpen: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    RecordSheetField("Field") { RecordBulkEditSheetContent(fields, fieldOpen, fieldState, value)() }

    RecordSheetField("Value") {
        // Status and persona values come from option lists the store provides. Every other field
        // is typed as free text.
        if (fieldState.value == "status" || fieldState.value == "persona") {
            val options = if (fieldState.value == "status") store.statuses else store.personas

            Box {
                RecordPickerField(
                    onClick = { valueOpen.value = true },
                    label = {
                        RecordBulkEditOptionLabel(options.firstOrNull { it.value == value.value })
                    }
                )

                GlassPicker(
                    expanded = valueOpen.value,
                    onDismiss = { valueOpen.value = false },
                    options = options.map { it.pickerOption() },
                    selected = value.value.takeIf { it.isNotEmpty() }?.let(::setOf).orEmpty(),
                    kind = fieldState.value,
                    onSelect = { value.value = it.id },
                )
            }
        } else {
            // Finds the triple whose first element matches the chosen field key and uses its third
            // element as the label.
            val field = fields.first { it.first == fieldState.value }
            RecordTextField(
                label = field.third,
                value = value.value,
                onValueChange = { value.value = it },
                multiline = fieldState.value == "notes",
            )
        }
    }

    RecordPrimaryButton(
        label = if (saving.value) "Saving..." else "Apply",
        enabled = !saving.value,
        onClick = {
            scope.launch {
                // The ids are copied once, so the request and the local patch both use the same
                // rows.
                val ids = store.selected.toList()
                // With nothing selected, no request is sent and saving stays false.
                if (ids.isEmpty()) return@launch
                saving.value = true
                val newValue = value.value.nilIfBlank()
                try {
                    RecordsService.bulk(
                        store.entity,
                        ids,
                        "update",
                        mapOf(fieldState.value to newValue)
                    )
                    // Rows change locally only after the request returns without an exception.
                    // They use the same key and value that were sent.
                    store.rows = store.rows.map { row ->
                        if (row.id in ids) row.with(fieldState.value to newValue)
                        else row
                    }
                    Toasts.show("Updated ${countNoun(ids.size, store.entity)}")
                    store.endSelection()
                    onDismiss()
                    store.refreshCounts()
                } catch (_: Exception) {
                    // Any entity other than Person gets the companies message.
                    Toasts.error(
                        if (store.entity == RecordEntity.Person) "Failed to update selected people"
                        else "Failed to update selected companies"
                    )
                } finally {
                    // The button is enabled again after both success and failure.
                    saving.value = false
                }
            }
        }
    )
}
