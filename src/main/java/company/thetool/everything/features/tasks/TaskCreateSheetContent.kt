/*
 * Shows a bottom-sheet form for creating a task and sends it through TasksService.createTask.
 * Every form value is remembered Compose state inside this one composable. Each picker row writes
 * to that state, and some rows appear only for certain task types or depending on whether a repeat
 * rule is set. A LaunchedEffect reloads thread options when the type, kind or record changes.
 * submit reads the state when it is called, launches on the caller's scope, and on success calls
 * onCreated and then onDismiss; on failure it shows the message and re-enables the button.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Eyebrow
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.glass
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The save coroutine runs on the scope passed in by the caller, not on a scope tied to this
 * sheet's composition.
 */
@Composable
private fun TaskCreateSheet(
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    onCreated: () -> Unit,
    members: List<TaskMember>,
    currentUserId: String,
) {
    // The type is a plain string id looked up in TaskTypes; the literals "custom" and
    // "reply_email" are compared in several places below, so they must match those ids exactly.
    var taskType by remember { mutableStateOf("custom") }
    var typeOpen by remember { mutableStateOf(false) }
    // In this composable, kind is reassigned only by the record row's onSelect, so it stays
    // Contact until a record of another kind is picked.
    var kind by remember { mutableStateOf(TasksService.RecordOption.Kind.Contact) }
    var kindOpen by remember { mutableStateOf(false) }
    var entity by remember { mutableStateOf<TasksService.RecordOption?>(null) }
    var recordOpen by remember { mutableStateOf(false) }
    // An empty string means unassigned, and submit turns a blank id into null.
    var assignee by remember { mutableStateOf("") }
    var assigneeOpen by remember { mutableStateOf(false) }
    var threads by remember { mutableStateOf<List<TasksService.ThreadOption>>(emptyList()) }
    // An empty string means no thread is chosen, and submit sends null for it.
    var threadId by remember { mutableStateOf("") }
    var threadOpen by remember { mutableStateOf(false) }
    var output by remember { mutableStateOf<TaskOutputKind?>(null) }
    var notes by remember { mutableStateOf("") }
    // A null rule means a one-time task; once a rule is set, only the hour and minute of due are
    // sent.
    var repeatRule by remember { mutableStateOf<String?>(null) }
    // This flag turns true only when the date-time picker reports a change, so the default due
    // value is never sent for a one-time task unless the user picks one.
    var hasDue by remember { mutableStateOf(false) }
    // The default is captured at first composition: opened at 10:15, due is 10:15 the next day, so
    // a recurring task created without touching the time sends hour 10 and minute 15.
    var due by remember { mutableStateOf(LocalDateTime.now().plusDays(1)) }
    var repeatOpen by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    // The chosen contact's threads, loaded while the thread row can show.
    LaunchedEffect(taskType, kind, entity?.id) {
        val id = entity?.id
        // Because the effect is keyed on entity?.id, picking the same record again does not reload
        // threads; in any other case the list is cleared.
        threads = if (taskType == "reply_email" && kind == TasksService.RecordOption.Kind.Contact && id != null) TasksService.threads(id) else emptyList()
    }

    // Labelled row of the form.
    @Composable
    fun field(label: String, content: @Composable () -> Unit) {
        Column {
            Eyebrow(label)
            content()
        }
    }

    // The button enables only with a record chosen, so entityId's orEmpty fallback is not reached
    // through it.
    fun submit() {
        // Setting saving before launching switches the button to "Creating…" and disables it at
        // once, which blocks a second submit.
        saving = true
        error = null
        scope.launch {
            runCatching {
                // Dates go out as LocalDateTime.toString with no zone, and dueAt and remindAt are
                // the same value. For example, with repeatRule null and hasDue false, both are
                // null; with any rule set, both are null and only the recurring hour and minute
                // carry the time.
                TasksService.createTask(NewTask(
                    title = null,
                    notes = notes.ifBlank { null },
                    entityId = entity?.id.orEmpty(),
                    companyId = entity?.companyId,
                    contactId = entity?.contactId,
                    dealId = entity?.dealId,
                    dueAt = if (repeatRule == null && hasDue) due.toString() else null,
                    remindAt = if (repeatRule == null && hasDue) due.toString() else null,
                    assignedUserId = assignee.ifBlank { null },
                    recurringRule = repeatRule,
                    recurringHour = if (repeatRule != null) due.hour else null,
                    recurringMinute = if (repeatRule != null) due.minute else null,
                    taskType = taskType,
                    threadId = if (taskType == "reply_email") threadId.ifBlank { null } else null,
                    output = if (taskType == "custom") output else null,
                ))
            }.onSuccess {
                saving = false
                // onCreated runs before onDismiss, so the caller hears of the new task before the
                // sheet closes.
                onCreated()
                onDismiss()
            }.onFailure {
                saving = false
                // Exceptions without a message fall back to this fixed text; the error stays
                // visible until the next submit clears it.
                error = it.message ?: "Could not create the task."
            }
        }
    }

    StandardSheet(onDismiss = onDismiss) {
        SheetHeader(title = "New Task", onClose = onDismiss)
        // The column scrolls and pads for the keyboard so the notes field and button stay
        // reachable when the keyboard is open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 18.dp)
                .padding(top = 14.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            field("Task type") {
                // If the current id is not in TaskTypes, the raw id is shown as the value.
                SearchSelect(
                    value = TaskTypes.find { it.id == taskType }?.title ?: taskType,
                    options = TaskTypes,
                    placeholder = "Choose type",
                    open = typeOpen,
                    onOpenChange = { typeOpen = it },
                    onSelect = { taskType = it.id },
                )
            }
            field("Person, company, or deal") {
                SearchSelect(
                    value = entity,
                    kind = kind,
                    kindOpen = kindOpen,
                    onKindOpenChange = { kindOpen = it },
                    options = emptyList(),
                    placeholder = "Person, company, or deal",
                    open = recordOpen,
                    onOpenChange = { recordOpen = it },
                    onSelect = { next -> entity = next; kind = next.kind; threadId = "" },
                )
            }
            field("Assignee") {
                SearchSelect(
                    value = members.find { it.id == assignee },
                    options = members,
                    placeholder = "Assign to a teammate",
                    open = assigneeOpen,
                    onOpenChange = { assigneeOpen = it },
                    onSelect = { assignee = it.id },
                    currentUserId = currentUserId,
                )
            }
            // The thread row needs all three: the reply_email type, the Contact kind and a chosen
            // record. A new record clears threadId; it is kept when the type hides the row, but
            // submit drops it for other types.
            if (taskType == "reply_email" && kind == TasksService.RecordOption.Kind.Contact && entity != null) {
                field("Thread to reply to") {
                    SearchSelect(
                        value = threads.find { it.id == threadId },
                        options = threads,
                        placeholder = "Thread to reply to",
                        open = threadOpen,
                        onOpenChange = { threadOpen = it },
                        onSelect = { threadId = it.id },
                    )
                }
            }
            // The chosen output survives switching types, but submit sends it only while the type
            // is "custom".
            if (taskType == "custom") {
                field("What comes out of it (optional)") {
                    TaskOutputPicker(
                        value = output,
                        onChange = { output = it },
                    )
                }
            }
            field("Notes (optional)") {
                BasicTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.glass(radius = 14.dp, fill = Palette.fill2)
                        .padding(horizontal = 14.dp, vertical = 12.dp).heightIn(min = 92.dp),
                    textStyle = Type.sans(15.sp, color = Palette.ink),
                    decorationBox = { inner ->
                        if (notes.isEmpty()) Eyebrow("Any context you want to remember.")
                        inner()
                    },
                )
            }
            field(if (repeatRule == null) "Due date & time (optional)" else "Time of day") {
                if (repeatRule != null) {
                    // Editing the time here does not set hasDue; in recurring mode only due's hour
                    // and minute are used.
                    TimePickerField(
                        value = due,
                        onChange = { due = it },
                        modifier = Modifier.fillMaxWidth(),
                        showTime = true,
                        placeholder = "09:00",
                    )
                } else {
                    // Picking any date-time marks the task as having a due date; nothing in this
                    // form sets hasDue back to false.
                    DateTimePickerField(
                        value = due,
                        onChange = {
                            due = it
                            hasDue = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                        showTime = true,
                        placeholder = "Pick date & time",
                    )
                }
            }
            field("Repeat") {
                SearchSelect(
                    value = RecurringTypes.firstOrNull { it.id == repeatRule },
                    options = RecurringTypes,
                    placeholder = "One-time (no repeat)",
                    open = repeatOpen,
                    onOpenChange = { repeatOpen = it },
                    onSelect = { repeatRule = it.id },
                )
            }
            error?.let { Text(it, style = Type.sans(14.sp, color = Palette.danger)) }
            InkButton(
                title = when {
                    saving -> "Creating…"
                    // The title checks saving first, so "Creating…" wins over the recurring label
                    // while a save is running.
                    repeatRule != null -> "Create recurring task"
                    else -> "Create task"
                },
                enabled = entity != null && !saving,
                onClick = { submit() },
            )
        }
    }
}
