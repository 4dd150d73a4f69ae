/*
 * Lays out a task-creation form in a sheet and launches the save on a coroutine scope supplied by
 * the caller. Every form value lives in a MutableState passed in by the caller, so this body only
 * reads and writes those states, and the save path hands the same states to createTask. The saving
 * flag both changes the button label and disables the button while a request runs.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.BrandDatePicker
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecordCreateTaskSheetBody(
    private val scope: CoroutineScope,
    private val entity: String,
    private val entityId: String,
    private val onCreated: () -> Unit,
    private val onDismiss: () -> Unit,
    private val typeOpen: MutableState<Boolean>,
    private val type: MutableState<String>,
    private val notes: MutableState<String>,
    private val hasDue: MutableState<Boolean>,
    private val due: MutableState<LocalDateTime>,
    private val saving: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.invoke() {
        RecordSheetField("Task type") {
            RecordTypePickerContent(typeOpen, type)
        }
        RecordSheetField("Notes (optional)") {
            OutlinedTextField(value = notes.value, onValueChange = { notes.value = it })
        }
        RecordToggle("Due date & time (optional)", hasDue.value, { hasDue.value = it })
        // The date picker shows only while the due toggle is on. When it is hidden, due keeps its
        // last value, and hasDue is still passed with it to createTask.
        if (hasDue.value) {
            BrandDatePicker(due.value, { due.value = it }, "Due")
        }
        // The button is disabled while saving is true, so no second save can start until the
        // current one clears the flag.
        RecordPrimaryButton(if (saving.value) "Saving..." else "Create task", !saving.value) {
            createTaskAction(scope, entity, entityId, onCreated, onDismiss, saving, type, notes, hasDue, due)
        }
    }

    private fun createTaskAction(scope: kotlinx.coroutines.CoroutineScope, entity: String, entityId: String, onCreated: () -> Unit, onDismiss: () -> Unit, saving: androidx.compose.runtime.MutableState<Boolean>, type: androidx.compose.runtime.MutableState<String>, notes: androidx.compose.runtime.MutableState<String>, hasDue: androidx.compose.runtime.MutableState<Boolean>, due: androidx.compose.runtime.MutableState<LocalDateTime>) {
        // createTask calls onCreated before onDismiss on success; a failure only clears saving, so
        // the sheet stays open for a retry.
        scope.launch { createTask(entity, entityId, onCreated, onDismiss, saving, type, notes, hasDue, due) }
    }

}
