/*
 * Collects the fields for a new task on a contact, company or deal in a bottom sheet and sends
 * them either as a one-off task or as a recurring task, depending on whether a repeat rule is set.
 * TaskCreateSheet keeps all form state in remembered variables, and each picker opens by setting
 * its own show flag. TaskRecordPicker supplies the chosen record, and submit turns the state into
 * a request body for TasksService. TaskRecordPicker loads its search results with a delay between
 * keystrokes. TaskRecordFace draws a record's image, and the form and the picker both use it.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.records.RecordSegmented
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SearchField
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Form for creating a task on a contact, company or deal; one-off with an optional due date, or recurring, with an optional assignee. */
@Composable
fun TaskCreateSheet(
    members: List<TaskMember>,
    initialAssignee: String?,
    initialOption: TasksService.RecordOption? = null,
    onDismiss: () -> Unit,
    onCreated: () -> Unit,
) {
    // The scope belongs to the composition, so a save still running when the sheet leaves
    // composition is cancelled along with it.
    val scope = rememberCoroutineScope()
    var taskType by remember { mutableStateOf("send_email") }
    // initialOption and initialAssignee are read only at the first composition, because remember
    // has no keys here, so later changes to these parameters are ignored.
    var kind by remember { mutableStateOf(initialOption?.kind ?: TasksService.RecordOption.Kind.Contact) }
    var entity by remember { mutableStateOf(initialOption) }
    // A null assignee stands for the current user; the assignee menu maps the user's own entry to
    // an empty key and then back to null.
    var assigneeId by remember { mutableStateOf(initialAssignee) }
    // Threads to reply to, loaded only for reply tasks on a contact.
    var threads by remember { mutableStateOf<List<TasksService.ThreadOption>>(emptyList()) }
    var selectedThreadId by remember { mutableStateOf<String?>(null) }
    var outputKind by remember { mutableStateOf<TaskOutputKind?>(null) }
    val notes = remember { mutableStateOf("") }
    var hasDue by remember { mutableStateOf(false) }
    // The due value exists even while the due date is off, because a recurring task takes its time
    // of day from it.
    val due = remember { mutableStateOf(tomorrowMorning()) }
    // Holds a TaskRepeat raw value; a non-null value switches submit to the recurring endpoint.
    var repeatRule by remember { mutableStateOf<String?>(null) }
    // Guards against a double submit and disables the save button while a request is in flight.
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    // Each picker has its own flag and is composed only while that flag is true.
    var showKindPicker by remember { mutableStateOf(false) }
    var showMembersPicker by remember { mutableStateOf(false) }
    var showThreadPicker by remember { mutableStateOf(false) }
    var showDuePicker by remember { mutableStateOf(false) }
    var showRepeatPicker by remember { mutableStateOf(false) }
    var showEntityPicker by remember { mutableStateOf(false) }

    // kind is not a key here, but changing kind clears entity, so the id key still changes
    // whenever a record was chosen.
    LaunchedEffect(taskType, entity?.id) {
        val id = entity?.id
        // Threads are fetched only for reply tasks on a contact; any other combination clears the
        // list and the chosen thread, so a stale thread id can never be sent.
        if (taskType == "reply_email" && kind == TasksService.RecordOption.Kind.Contact && id != null) {
            // The old selection is cleared before the fetch, so it cannot point into the previous
            // contact's threads while the new list loads.
            selectedThreadId = null
            threads = TasksService.threads(id)
        } else {
            threads = emptyList()
            selectedThreadId = null
        }
    }

    // submit builds the request from the current state and sends it in the background; on failure
    // it shows an inline error and leaves the sheet open so the user can retry.
    fun submit() {
        // Without a record there is nothing to attach the task to, and the save button is disabled
        // in this case as well.
        val target = entity ?: return
        if (saving) return
        saving = true
        saveError = null
        // The record kind picks which foreign-key field carries the id, for example a Deal with id
        // "42" gives mapOf("deal_id" to "42").
        val idField = when (target.kind) {
            TasksService.RecordOption.Kind.Contact -> "contact_id"
            TasksService.RecordOption.Kind.Company -> "company_id"
            TasksService.RecordOption.Kind.Deal -> "deal_id"
        }
        val fields = mapOf(idField to target.id)
        scope.launch {
            try {
                val rule = repeatRule
                // Recurring tasks send time_of_day and rrule instead of due_at, so the due toggle
                // and any chosen reply thread are ignored on this branch.
                if (rule != null) {
                    val body = fields.toMutableMap<String, Any?>()
                    body["task_type"] = taskType
                    body["description"] = notes.value.ifEmpty { null }
                    // Only the hour and minute of due go out, in 24-hour form, so a due of 9:05 AM
                    // is sent as "09:05"; Locale.US keeps the digits ASCII.
                    body["time_of_day"] = due.value.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US))
                    body["rrule"] = rule
                    // The owner is sent only when someone else was chosen; with "Just me" the
                    // field is left out.
                    assigneeId?.let { body["owner_id"] = it }
                    if (taskType == "custom") {
                        // For custom tasks, metadata carries only the output kind, and only if one
                        // was chosen.
                        outputKind?.let { body["metadata"] = mapOf("output" to it.raw) }
                    }
                    TasksService.createRecurring(body)
                } else {
                    val body = fields.toMutableMap<String, Any?>()
                    body["task_type"] = taskType
                    body["description"] = notes.value.ifEmpty { null }
                    // due_at is sent as an explicit null when the due toggle is off, so the key is
                    // always present.
                    body["due_at"] = if (hasDue) TaskDates.iso(due.value.instant()) else null
                    assigneeId?.let { body["owner_id"] = it }
                    // Metadata gathers the reply thread and the custom output, and it is attached
                    // only when at least one of them is set.
                    val metadata = mutableMapOf<String, Any?>()
                    if (taskType == "reply_email") {
                        selectedThreadId?.let { metadata["gmail_thread_db_id"] = it }
                    }
                    if (taskType == "custom") {
                        outputKind?.let { metadata["output"] = it.raw }
                    }
                    if (metadata.isNotEmpty()) body["metadata"] = metadata
                    TasksService.create(body)
                }
                // On success the caller is told first through onCreated, and then the sheet
                // closes.
                Haptic.success()
                onCreated()
                onDismiss()
            } catch (e: Exception) {
                Haptic.warning()
                saveError = "Failed to create task"
            }
            // Runs after both success and failure, so the button turns back on after an error.
            saving = false
        }
    }

    // A local helper that stacks a medium-weight label above its content, 7dp apart.
    @Composable
    fun field(label: String, content: @Composable () -> Unit) {
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(label, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
            content()
        }
    }

    StandardSheet(onDismiss) {
        SheetHeader("New task", onDismiss)
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text("Pin a follow-up to a record and I'll draft it for your approval at the due time.", style = Type.sans(14.sp, color = Palette.secondary))
            field("Action") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // The raw strings listed here are the same values sent as task_type and
                    // checked elsewhere in this function.
                    listOf("send_email", "reply_email", "custom").forEach { t ->
                        val on = taskType == t
                        val label = when (t) { "send_email" -> "Email"; "reply_email" -> "Reply"; else -> "Custom" }
                        Text(
                            label, modifier = Modifier.weight(1f).tap { Haptic.selection(); taskType = t }
                                .background(if (on) Palette.ink else Palette.cardTile, CircleShape)
                                .padding(vertical = 9.dp), textAlign = TextAlign.Center, style = Type.sans(13.sp, FontWeight.Medium, if (on) Palette.canvas else Palette.ink),
                        )
                    }
                }
            }
            field("Record") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The first pill shows the record kind and the second shows the chosen record,
                    // or "None".
                    SheetPill(icon = Icon.navContacts, label = kind.label, onClick = { showKindPicker = true })
                    SheetPill(
                        avatar = entity?.let { { TaskRecordFace(it, 20.dp) } },
                        label = entity?.name ?: "None",
                        filled = entity != null,
                        modifier = Modifier.weight(1f),
                        onClick = { showEntityPicker = true },
                    )
                }
            }
            if (showKindPicker) SheetMenu(showKindPicker, "Record", { showKindPicker = false }, TasksService.RecordOption.Kind.entries.associate { it.raw to it.label }, kind.raw) { raw ->
                kind = TasksService.RecordOption.Kind.entries.first { it.raw == raw }
                // A record of the old kind cannot stay selected after the kind changes, so the
                // selection is reset.
                entity = null
            }
            // The assignee row appears only when there is more than one member to choose from.
            if (members.size > 1) field("Assignee") {
                SheetPill(
                    label = members.firstOrNull { it.userId == assigneeId }?.memberLabel ?: "Just me",
                    filled = assigneeId != null,
                    modifier = Modifier.fillMaxWidth(),
                ) { showMembersPicker = true }
            }
            // The current user's own entry has the key "" so that choosing it resets assigneeId to
            // null, and a null assignee marks that same entry as selected.
            if (showMembersPicker) SheetMenu(
                showMembersPicker,
                "Assignee",
                { showMembersPicker = false },
                members.associate { (if (it.isSelf) "" else it.userId) to it.memberLabel },
                assigneeId.orEmpty(),
            ) { assigneeId = it.ifEmpty { null } }
            // Matches the condition used for loading threads, so the field appears exactly when
            // threads can be loaded.
            if (taskType == "reply_email" && kind == TasksService.RecordOption.Kind.Contact) field("Thread") {
                // An empty list also shows this message before a contact is chosen and while the
                // fetch is still running.
                if (threads.isEmpty()) Text("This record has no email threads to reply to.", style = Type.sans(13.sp, color = Palette.tertiary))
                else DetailPill(
                    Icon.mail,
                    threads.firstOrNull { it.id == selectedThreadId }?.subject ?: "Choose a conversation…",
                    filled = true,
                    weight = 1f,
                ) { showThreadPicker = true }
            }
            // Threads without a subject still get a readable label in the menu.
            if (showThreadPicker) SheetMenu(showThreadPicker, "Choose a conversation", { showThreadPicker = false }, threads.associate { it.id to (it.subject ?: "(no subject)") }, selectedThreadId ?: "") {
                selectedThreadId = it
            }
            if (taskType == "custom") field("Output") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    TaskOutputKind.entries.forEach { k ->
                        DetailPill(k.icon, k.label, filled = outputKind == k, weight = 1f) {
                            Haptic.selection()
                            // Tapping the selected output again clears it, so no output kind is
                            // sent.
                            outputKind = if (outputKind == k) null else k
                        }
                    }
                }
            }
            field("Notes") {
                Box(Modifier.fillMaxWidth().defaultMinSize(minHeight = 80.dp).background(Palette.cardTile, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp)) {
                    val ts = Type.sans(14.sp)
                    Box(Modifier.fillMaxWidth()) {
                        // The placeholder sits in the same Box under the text field and disappears
                        // once any text is typed.
                        if (notes.value.isEmpty()) Text("Details, talking points…", style = ts, color = Palette.quaternary)
                        BasicTextField(notes.value, { notes.value = it }, textStyle = ts, cursorBrush = SolidColor(Palette.ink), modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Turning repeat on starts with a weekly rule, and turning it off clears the rule,
                // which sends the task down the one-off path.
                TaskDetailToggle("Repeat", repeatRule != null) { Haptic.selection(); repeatRule = if (it) TaskRepeat.Weekly.raw else null }
                if (repeatRule != null) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Falls back to "Weekly" if the stored raw value matches no TaskRepeat entry.
                    SheetPill(icon = Icon.calendar, label = TaskRepeat.fromRaw(repeatRule)?.label ?: "Weekly", modifier = Modifier.weight(1f), onClick = { showRepeatPicker = true })
                    // This pill clears the repeat rule, just as turning the toggle off does.
                    DetailPill(null, "Done", filled = false) { repeatRule = null }
                }
            }
            if (showRepeatPicker) SheetMenu(showRepeatPicker, "Repeat", { showRepeatPicker = false }, TaskRepeat.entries.associate { it.raw to it.label }, repeatRule ?: TaskRepeat.Weekly.raw) {
                repeatRule = it
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TaskDetailToggle("Due date", hasDue) { Haptic.selection(); hasDue = it }
                // The date pill also shows for recurring tasks, since their time of day comes from
                // due.
                if (hasDue || repeatRule != null) DetailPill(Icon.calendar, Type.dueLabel(due.value), filled = true) { showDuePicker = true }
            }
            // The picker writes straight into due, so each change shows up at once in the pill
            // label above.
            if (showDuePicker) TaskDuePicker(due.value, onDismiss = { showDuePicker = false }, onChange = { due.value = it })
            saveError?.let { Text(it, style = Type.sans(13.sp, color = Palette.danger)) }
            // The button needs a chosen record and no save already running.
            SheetSaveButton(if (saving) "Saving…" else "Save task", enabled = entity != null && !saving) { submit() }
            Spacer(Modifier.height(30.dp))
        }
    }

    // The record picker is composed outside StandardSheet as a sheet of its own; switchable keeps
    // its default, so it searches only the kind chosen here.
    if (showEntityPicker) {
        TaskRecordPicker(
            kind,
            entity?.id,
            onDismiss = { showEntityPicker = false },
        ) { option ->
            entity = option
            showEntityPicker = false
        }
    }
}

/**
 * The when covers every TaskOutputKind and has no else branch, so adding a kind will not compile
 * until it is given an icon here.
 */
val TaskOutputKind.icon: Icon get() = when (this) {
    TaskOutputKind.Doc -> Icon.navDocs
    TaskOutputKind.Meeting -> Icon.calendar
    TaskOutputKind.Email -> Icon.mail
    TaskOutputKind.Plan -> Icon.navPlans
}

/** Record chooser: search, optional kind switch, and a checkmark on the current value. */
@Composable
fun TaskRecordPicker(
    kind: TasksService.RecordOption.Kind,
    selected: String?,
    switchable: Boolean = false,
    onDismiss: () -> Unit,
    onPick: (TasksService.RecordOption) -> Unit,
) {
    // The search text as the user types it; it is trimmed only when it is sent to the query.
    var search by remember { mutableStateOf("") }
    // Starts from kind, but the segmented control can change it when switchable is true.
    var activeKind by remember { mutableStateOf(kind) }
    // null means loading and shows a skeleton, while an empty list means the search found no
    // records.
    var options by remember { mutableStateOf<List<TasksService.RecordOption>?>(null) }
    // A new key cancels the running effect, including its delay, so a query runs only after typing
    // pauses for 200 ms.
    LaunchedEffect(activeKind, search) {
        // Debounce typing; the initial empty query loads immediately.
        if (search.isNotEmpty()) delay(200)
        // A query made only of spaces is still delayed, but it is sent trimmed to an empty string.
        options = TasksService.searchRecords(activeKind, search.trim())
    }
    StandardSheet(onDismiss) {
        SheetHeader(activeKind.label, onDismiss)
        if (switchable) Box(Modifier.padding(horizontal = 16.dp).padding(top = 12.dp)) {
            RecordSegmented(
                TasksService.RecordOption.Kind.entries.map { it.raw to it.label },
                activeKind.raw,
                { raw ->
                    activeKind = TasksService.RecordOption.Kind.entries.first { it.raw == raw }
                    // The old results are cleared at once so the wrong kind's rows are not shown
                    // while the new search loads.
                    options = null
                },
            )
        }
        Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            // The placeholder uses the kind's raw value, not its label.
            SearchField(search, { search = it }, placeholder = "Search ${activeKind.raw}...", height = 42.dp)
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 30.dp), verticalArrangement = Arrangement.Top) {
            val current = options
            // The skeleton shows one placeholder card for the whole list while results load.
            if (current == null) SkeletonPulse {
                Box(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp).height(80.dp).background(Palette.oat, RoundedCornerShape(12.dp)))
            }
            else if (current.isEmpty()) Text("No results.", Modifier.padding(20.dp), style = Type.sans(14.sp, color = Palette.secondary))
            else current.forEach { c ->
                Row(Modifier.fillMaxWidth().tap(pressedScale = 1f, pressedAlpha = 0.6f) { Haptic.selection(); onPick(c) }.padding(horizontal = 18.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    TaskRecordFace(c, 32.dp)
                    Column(Modifier.weight(1f)) {
                        Text(c.name, style = Type.sans(16.sp, color = Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        c.subtitle?.let { Text(it, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    }
                    // The checkmark marks the row whose id matches the id passed in; picking a row
                    // does not close this sheet, so closing is left to onPick.
                    if (c.id == selected) IconView(Icon.check, 15.dp, color = Palette.ink)
                }
            }
        }
    }
}

/**
 * Draws a record's image at the given size: an avatar for contacts, a logo for companies, and a
 * generic tile for deals.
 */
@Composable
fun TaskRecordFace(r: TasksService.RecordOption, size: Dp) {
    when (r.kind) {
        TasksService.RecordOption.Kind.Contact -> Avatar(r.name, r.imageUrl, size)
        TasksService.RecordOption.Kind.Company -> CompanyLogo(r.name, r.domain, size, r.imageUrl)
        // Deal tiles scale with size; at 32dp the corner radius is 8.96dp and the icon is 17.6dp.
        TasksService.RecordOption.Kind.Deal -> Box(
            Modifier.size(size).clip(ContinuousShape(size * 0.28f)).background(Palette.oat),
            contentAlignment = Alignment.Center,
        ) { IconView(Icon.navDeals, size * 0.55f, color = Palette.secondary) }
    }
}
