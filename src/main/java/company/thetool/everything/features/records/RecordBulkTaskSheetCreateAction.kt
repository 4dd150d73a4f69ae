/*
 * Builds a bottom sheet that creates one task per picked record and sends them all in one request.
 * The field classes read and write the `MutableState` holders created here, and the create button
 * passes those same holders to `RecordBulkTaskSheetCreateAction`. The action reads the current
 * field values when it runs and posts them to the bulk endpoint. It then reports the created count
 * with a toast and closes the sheet, clearing the saving flag however the request ends.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import company.thetool.everything.features.tasks.DueSectionContent
import company.thetool.everything.ui.kit.Toasts
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** One task for each of the picked records [ids]: its type, title, notes and an optional due time. */
@Composable
internal fun RecordBulkTaskSheet(entity: RecordEntity, ids: List<String>, onDismiss: () -> Unit, onCreated: () -> Unit) {
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    // The default type is the id half of the first pair from `RecordTaskTypes.forEntity`, so that
    // list must not be empty or `first()` throws.
    val type = remember { mutableStateOf(RecordTaskTypes.forEntity(entity).first().first) }
    val typeOpen = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val hasDue = remember { mutableStateOf(false) }
    // The due time defaults to one day from now and is kept even while `hasDue` is false, so
    // switching the due section on shows a ready value.
    val due = remember { mutableStateOf(LocalDateTime.now().plusDays(1)) }
    RecordSheet("Create ${ids.size} tasks", onDismiss) {
        RecordSheetField("Task type") { RecordBulkTaskSheetTypeContent(entity, typeOpen, type)() }
        RecordSheetField("Title") { RecordBulkTaskSheetTitleField(title)() }
        RecordSheetField("Notes (optional)") { RecordBulkTaskSheetNotesField(notes)() }
        RecordSheetField("Due date & time (optional)") {
            DueSectionContent(hasDue.value, due.value, null, { hasDue.value = it }, { due.value = it })
        }
        // The button is enabled only when no save is running and the title has non-whitespace
        // text.
        RecordPrimaryButton(if (saving.value) "Saving..." else "Create tasks", !saving.value && title.value.isNotBlank()) {
            // Each tap launches a fresh action, and the saving flag it sets disables this button
            // until the request finishes, which blocks duplicate submissions.
            scope.launch { RecordBulkTaskSheetCreateAction(entity, ids, onCreated, onDismiss, saving, type, title, notes, hasDue, due)(this) }
        }
    }
}

// Creates the task for each of the given record ids in one bulk request.
internal class RecordBulkTaskSheetCreateAction(
    private val entity: RecordEntity,
    private val ids: List<String>,
    private val onCreated: () -> Unit,
    private val onDismiss: () -> Unit,
    private val savingState: MutableState<Boolean>,
    private val typeState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val notesState: MutableState<String>,
    private val hasDueState: MutableState<Boolean>,
    private val dueState: MutableState<LocalDateTime>,
) : suspend (
    CoroutineScope,
)->Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        writeSaving(savingState, true)
        val body = mutableMapOf<String, Any?>(
            "task_type" to readType(typeState),
            "title" to readTitle(titleState).trim(),
            "description" to nilIfBlank(readNotes(notesState)),
            "due_at" to (
                if (readHasDue(hasDueState)) readDue(dueState)
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toString() else null
                ),
            "entity_type" to entity.customFieldEntity,
            "scope" to
            mapOf(
                "kind" to "ids",
                "ids" to ids,
            ),
        )
        // `owner_id` is added only when a user id is known; otherwise the key is left out
        // entirely.
        RecordsService.userId?.let { id -> body.put("owner_id", id) }
        try {
            val json = RecordsService.post("/api/tasks/bulk", body) as? JsonObject
            // A reply that is not a `JsonObject`, or that has no readable `created` value, counts
            // as zero.
            val created = json?.let { j -> intOf(j, "created") } ?: 0
            // Zero matches shows an error toast but still calls both callbacks, so the sheet
            // closes either way.
            if (created == 0) {
                Toasts.error("No " + entity.pluralNoun + " matched, so no tasks were created")
            } else {
                // For example, 1 gives "1 task created" and 3 gives "3 tasks created", with the
                // number formatted by `RecordFormat.count`.
                Toasts.show(
                    RecordFormat.count(created) + " task" +
                        (if (created == 1) "" else "s") + " created",
                )
            }
            onCreated()
            onDismiss()
        } catch (e: Exception) {
            Toasts.error(e.message ?: "Failed to create tasks")
        } finally {
            // Clearing the flag in `finally` re-enables the button after success and after failure
            // alike.
            writeSaving(savingState, false)
        }
    }
}
