package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollState as rememberScroll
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Loading
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.SheetTitle
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime

// The person page's cards, tabs and sheets (PersonDetailScreen), in their plain form.

fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
fun JsonArray.objects(): List<JsonObject> = mapNotNull { it as? JsonObject }

/** A path's rows with the query [params]; an object reply gives its first array. */
suspend fun RecordsService.list(path: String, params: Map<String, String>): List<JsonObject> {
    val q = params.entries.joinToString("&") { "${it.key}=${enc(it.value)}" }
    val res = get(if (q.isEmpty()) path else "$path?$q")
    return (res as? JsonArray)?.objects() ?: (res as? JsonObject)?.values?.firstOrNull { it is JsonArray }.asObjects()
}

enum class CardTone { Flat, Raised }

/** A rounded card; Flat sits on the page colour, Raised on the raised surface. */
@Composable
fun Card(tone: CardTone = CardTone.Raised, padding: Int = 16, content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxWidth()
            .background(if (tone == CardTone.Flat) Palette.ink.copy(alpha = 0.04f) else Palette.ink.copy(alpha = 0.07f), ContinuousShape(18.dp))
            .padding(padding.dp),
    ) { content() }
}

data class SegmentItem(val id: String, val title: String, val badge: String? = null, val icon: Icon? = null)

/** A row of segments; the selected one is filled. [fill] spreads them over the width. */
@Composable
fun Segmented(items: List<SegmentItem>, selected: String, onSelect: (String) -> Unit, fill: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        items.forEach { item ->
            val on = item.id == selected
            Row(
                (if (fill) Modifier.weight(1f) else Modifier)
                    .background(if (on) Palette.ink.copy(alpha = 0.08f) else Palette.ink.copy(alpha = 0f), ContinuousShape(10.dp))
                    .tap { onSelect(item.id) }.padding(vertical = 8.dp, horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                item.icon?.let { IconView(it, 14.dp, tint = if (on) Palette.ink else Palette.secondary) }
                Text(item.title, style = Type.sans(13.sp, if (on) FontWeight.SemiBold else FontWeight.Medium, if (on) Palette.ink else Palette.secondary))
                item.badge?.let { Text(it, style = Type.caption) }
            }
        }
    }
}

/** "Not found" text with the error and a retry. */
@Composable
fun Problem(title: String, message: String?, onRetry: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = Type.body)
        message?.let { Text(it, style = Type.secondary, textAlign = TextAlign.Center) }
        Text("Try again", style = Type.chip, modifier = Modifier.tap { scope.launch { onRetry() } }.padding(8.dp))
    }
}

private val stripKeys = listOf("job_title" to "Title", "location" to "Location", "timezone" to "Time zone", "status" to "Status")
private val propertyKeys = listOf(
    "email" to "Email", "phone" to "Phone", "job_title" to "Job title", "headline" to "Headline", "location" to "Location",
    "linkedin_url" to "LinkedIn", "x_handle" to "X", "status" to "Status", "persona" to "Persona", "department" to "Department",
    "source" to "Source", "relationship" to "Relationship", "timezone" to "Time zone", "bio" to "Bio",
)

/** The short facts under the hero card (title, location, time zone, status), the ones present. */
fun supportingStrip(r: JsonObject, kind: RecordEntity): List<Pair<String, String>> =
    stripKeys.mapNotNull { (k, label) -> r.text(k)?.let { label to it } }

/** The properties shown: the filled ones, or every one when [showHidden]. */
fun propertyRows(r: JsonObject, kind: RecordEntity, showHidden: Boolean): List<Pair<String, String>> =
    propertyKeys.mapNotNull { (k, label) -> val v = r.text(k); if (v != null || showHidden) k to (v ?: "") else null }

/** How many properties are empty and so left out (0 while they are shown). */
fun hiddenCountFor(r: JsonObject, kind: RecordEntity, showHidden: Boolean): Int =
    if (showHidden) 0 else propertyKeys.count { r.text(it.first) == null }

@Composable
fun StripBody(strip: List<Pair<String, String>>) {
    if (strip.isEmpty()) return
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(14.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        strip.forEach { (label, value) ->
            Column { Text(label, style = Type.caption); Text(value, style = Type.body, maxLines = 1) }
        }
    }
}

/** Avatar, name (editable), title and company. */
@Composable
fun RecordHeroCard(r: JsonObject, model: RecordDetailModel) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Avatar(r.text("name"), r.text("image_url"), 64.dp)
        Column(Modifier.weight(1f)) {
            RecordInlineText(r.text("name"), "Name", Type.sans(22.sp, FontWeight.Bold, Palette.ink)) { v ->
                if (v != r.text("name")) scope.launch { model.save("name", v) }
            }
            val company = model.company
            Text(
                listOfNotNull(r.text("job_title"), company?.text("name")).joinToString(" at ").ifEmpty { "Add job title..." },
                style = Type.secondary,
                modifier = Modifier.tap { company?.let { nav.open("/companies/${it.id}") } },
            )
        }
    }
}

/** The person's quick actions; each opens the sheet of its name. */
@Composable
fun DetailActionBar(r: JsonObject, model: RecordDetailModel, kind: RecordEntity, onAction: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("compose" to "Email", "meeting" to "Meeting", "task" to "Task", "sequence" to "Sequence").forEach { (id, label) ->
            Text(
                label, style = Type.chip,
                modifier = Modifier.background(Palette.ink.copy(alpha = 0.06f), ContinuousShape(18.dp)).tap { onAction(id) }.padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

/** A status (or other option) chip; tapping it lists the options. */
@Composable
fun RecordOptionControl(
    kind: RecordOptionKind,
    options: List<RecordOption>,
    value: String?,
    compact: Boolean = false,
    saving: Boolean = false,
    editor: RecordOptionEditor? = null,
    clearable: Boolean = true,
    onSelect: (String?) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val current = options.firstOrNull { it.value == value }
    Box {
        Text(
            current?.label ?: kind.empty, style = Type.chip,
            modifier = Modifier.background(Palette.ink.copy(alpha = 0.06f), ContinuousShape(14.dp)).tap(enabled = !saving) { open = true }
                .padding(horizontal = if (compact) 10.dp else 14.dp, vertical = 6.dp),
        )
        if (open) StandardSheet(onDismiss = { open = false }) {
            SheetTitle(kind.noun.replaceFirstChar { it.uppercase() }, Modifier.padding(16.dp))
            ((if (clearable) listOf<RecordOption?>(null) else emptyList()) + options).forEach { o ->
                Text(
                    o?.label ?: kind.empty, style = if (o?.value == value) Type.chip else Type.body,
                    modifier = Modifier.fillMaxWidth().tap { open = false; onSelect(o?.value) }.padding(horizontal = 20.dp, vertical = 12.dp),
                )
            }
        }
    }
}

/** Runs an enrichment of the record; shows progress while it runs. */
@Composable
fun RecordEnrichButton(model: RecordDetailModel) {
    val scope = rememberCoroutineScope()
    if (model.enriching) Loading()
    else IconView(Icon.sparkles, 18.dp, tint = Palette.ink, modifier = Modifier.tap { scope.launch { model.enrich() } }.padding(6.dp))
}

/** The activity rows, newest first: what happened and when. */
@Composable
fun RecordActivityTab(activities: List<JsonObject>) {
    if (activities.isEmpty()) { Text("No activity yet.", style = Type.secondary, modifier = Modifier.padding(12.dp)); return }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(10.dp)) {
        activities.sortedByDescending { it.dateOf("created_at") }.forEach { a ->
            Column {
                Text(RecordActivityLabels.label(a.text("action") ?: ""), style = Type.body)
                a.dateOf("created_at")?.let { Text(RecordFormat.day(it), style = Type.caption) }
            }
        }
    }
}

@Composable
private fun RelationSection(title: String, rows: List<JsonObject>, onAdd: (() -> Unit)?, line: (JsonObject) -> String, onRow: (JsonObject) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = Type.cardLabel, modifier = Modifier.weight(1f))
            onAdd?.let { Text("Add", style = Type.chip, modifier = Modifier.tap(onClick = it).padding(4.dp)) }
        }
        if (rows.isEmpty()) Text("None", style = Type.caption)
        rows.forEach { Text(line(it), style = Type.body, modifier = Modifier.fillMaxWidth().tap { onRow(it) }.padding(vertical = 4.dp)) }
    }
}

/** Tasks, experience, education and possible duplicates of the record. */
@Composable
fun RecordRelationsTab(
    kind: RecordEntity,
    record: JsonObject,
    tasks: List<JsonObject>,
    experience: List<JsonObject>,
    education: List<JsonObject>,
    duplicates: List<JsonObject>,
    onOpen: (String) -> Unit,
    onAddExperience: () -> Unit,
    onEditExperience: (JsonObject?) -> Unit,
    onAddEducation: () -> Unit,
    onEditEducation: (JsonObject?) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // The record's open tasks, each checked off or opened in place.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Tasks", style = Type.cardLabel)
            RecordTasksTab(kind.entityType, record.id, kind.entityType)
        }
        RelationSection("Experience", experience, onAddExperience, { listOfNotNull(it.text("title"), it.text("company_name")).joinToString(" at ") }) { onEditExperience(it) }
        RelationSection("Education", education, onAddEducation, { listOfNotNull(it.text("school_name"), it.text("degree")).joinToString(" · ") }) { onEditEducation(it) }
        if (duplicates.isNotEmpty()) RelationSection("Possible duplicates", duplicates, null, { it.text("name") ?: it.id }) { onOpen(kind.path(it.id)) }
    }
}

/** The property rows, each editable in place, with the toggle for the empty ones. */
@Composable
fun RecordPropertiesTab(
    kind: RecordEntity,
    model: RecordDetailModel,
    rows: List<Pair<String, String>>,
    hiddenCount: Int,
    showHidden: Boolean,
    onShowHidden: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    Column {
        rows.forEach { (key, value) ->
            val label = propertyKeys.firstOrNull { it.first == key }?.second ?: key
            RecordInfoRow(label) {
                RecordInlineText(value.ifEmpty { null }, "Add ${label.lowercase()}...") { v ->
                    if (v != value) scope.launch { if (key == "email") saveEmail(model, v) else model.save(key, v.ifBlank { null }) }
                }
            }
        }
        if (hiddenCount > 0 || showHidden) Text(
            if (showHidden) "Hide empty fields" else "Show $hiddenCount empty fields", style = Type.chip,
            modifier = Modifier.tap { onShowHidden(!showHidden) }.padding(vertical = 8.dp),
        )
    }
}

/** Opens the assistant on this record. */
@Composable
fun RecordAssistantCard(scope: String, recordId: String) {
    val nav = LocalNav.current
    Card {
        Row(Modifier.fillMaxWidth().tap { nav.open("/agent?scope=$scope&id=$recordId") }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            IconView(Icon.sparkles, 16.dp, tint = Palette.ink)
            Text("Ask the assistant about this record", style = Type.body)
        }
    }
}

// ── Sheets ──

@Composable
internal fun RecordSheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        Column(Modifier.verticalScroll(rememberScroll()).padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            SheetTitle(title)
            content()
        }
    }
}

/** Edits the person's main fields at once. */
@Composable
fun RecordEditAllSheet(model: RecordDetailModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val r = model.record ?: return
    val person = model.entity == RecordEntity.Person
    val fields = if (person) listOf(
        Triple("first_name", "First name", KeyboardType.Text), Triple("last_name", "Last name", KeyboardType.Text),
        Triple("job_title", "Job title", KeyboardType.Text), Triple("email", "Email", KeyboardType.Email),
        Triple("phone", "Phone", KeyboardType.Phone), Triple("location", "Location", KeyboardType.Text),
        Triple("linkedin_url", "LinkedIn URL", KeyboardType.Uri), Triple("notes", "Notes", KeyboardType.Text),
    ) else listOf(
        Triple("name", "Name", KeyboardType.Text), Triple("domain", "Website", KeyboardType.Uri),
        Triple("industry", "Industry", KeyboardType.Text), Triple("employee_count", "Employees", KeyboardType.Number),
        Triple("founded_year", "Founded", KeyboardType.Number), Triple("linkedin_url", "LinkedIn URL", KeyboardType.Uri),
        Triple("description", "Description", KeyboardType.Text),
    )
    val original = remember(r) { fields.associate { (key, _, _) -> key to r.text(key).orEmpty() } }
    val draft = remember(r) { mutableStateOf(original) }
    val saving = remember { mutableStateOf(false) }
    val picking = remember { mutableStateOf(false) }
    val company = remember { mutableStateOf(model.company) }
    RecordSheet(if (person) "Edit person" else "Edit company", onDismiss) {
        RecordEditSheetBody(person, fields, draft, original, saving, model, picking, company, scope, onDismiss)
    }
}

/** Picks the contact to keep; this one is merged into it. */
@Composable
fun RecordMergeSheet(id: String, onDismiss: () -> Unit, onMerged: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val merging = remember { mutableStateOf(false) }
    RecordSheet("Merge into…", onDismiss) {
        RecordSearchPicker(
            search = { q -> RecordsService.searchContacts(q).filter { it.id != id } },
            placeholder = "Search people...",
            onSelect = { keep -> if (keep != null && !merging.value) scope.launch { mergeContacts(keep, id, onDismiss, onMerged, merging) } },
        )
    }
}

/** Schedules a meeting with the person. */
@Composable
fun RecordScheduleMeetingSheet(email: String?, personName: String?, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(personName?.let { "Meeting with $it" } ?: "Meeting") }
    val start = remember { mutableStateOf(LocalDateTime.now().plusDays(1).withHour(10).withMinute(0).withSecond(0).withNano(0)) }
    val minutes = remember { mutableStateOf(30) }
    val meet = remember { mutableStateOf(true) }
    val description = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    RecordSheet("Schedule meeting", onDismiss) {
        val body = remember { ScheduleMeetingSheetContent(email, scope, personName, onDismiss, title, start, minutes, meet, description, saving) }
        body(this)
    }
}

/** Lists the sequences; tapping one enrolls [contactIds]. */
@Composable
fun RecordSequencePicker(contactIds: List<String>, onDismiss: () -> Unit, onPicked: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var sequences by remember { mutableStateOf<List<JsonObject>?>(null) }
    val enrolling = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { sequences = runCatching { RecordsService.list("/api/sequences", emptyMap()) }.getOrDefault(emptyList()) }
    RecordSheet("Add to sequence", onDismiss) {
        val list = sequences
        when {
            list == null -> Loading()
            list.isEmpty() -> Text("No sequences yet.", style = Type.secondary)
            else -> list.forEach { seq ->
                Text(
                    (seq.text("name") ?: "Sequence") + if (enrolling.value == seq.id) " …" else "", style = Type.body,
                    modifier = Modifier.fillMaxWidth().tap(enabled = enrolling.value == null) {
                        scope.launch { enrollInSequence(seq, contactIds, { onPicked(seq.id) }, onDismiss, enrolling) }
                    }.padding(vertical = 10.dp),
                )
            }
        }
    }
}

/** Creates a task on the record. */
@Composable
fun RecordCreateTaskSheet(entity: String, entityId: String, onDismiss: () -> Unit, onSave: () -> Unit) {
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    val type = remember { mutableStateOf("custom") }
    val notes = remember { mutableStateOf("") }
    val hasDue = remember { mutableStateOf(false) }
    val due = remember { mutableStateOf(LocalDateTime.now().plusDays(1)) }
    val typeOpen = remember { mutableStateOf(false) }
    RecordSheet("Create task", onDismiss) {
        with(RecordCreateTaskSheetBody(scope, entity, entityId, onSave, onDismiss, typeOpen, type, notes, hasDue, due, saving)) { invoke() }
    }
}

/** Writes an email to [to] and sends it through the mail API. */
@Composable
fun RecordComposeSheet(to: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var recipient by remember { mutableStateOf(to) }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    RecordSheet("New email", onDismiss) {
        RecordSheetField("To") { RecordTextField(recipient, { recipient = it }) }
        RecordSheetField("Subject") { RecordTextField(subject, { subject = it }) }
        RecordSheetField("Message") { RecordTextField(body, { body = it }, multiline = true) }
        RecordPrimaryButton(text = if (sending) "Sending..." else "Send", enabled = !sending && recipient.isNotBlank(), onClick = {
            sending = true
            scope.launch {
                runCatching { RecordsService.post("/api/email/send", mapOf("to" to recipient.trim(), "subject" to subject, "body" to body)) }
                    .onSuccess { Toasts.show("Email sent"); onDismiss() }
                    .onFailure { toastError(it, "Could not send the email.") }
                sending = false
            }
        })
    }
}

/** Adds or edits one experience row. */
@Composable
fun RecordExperienceSheet(contactId: String, editing: JsonObject?, onDismiss: () -> Unit, onSave: () -> Unit) {
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(editing?.text("title").orEmpty()) }
    val companyName = remember { mutableStateOf(editing?.text("company_name").orEmpty()) }
    val companyId = remember { mutableStateOf(editing?.text("company_id")) }
    val picking = remember { mutableStateOf(false) }
    val location = remember { mutableStateOf(editing?.text("location").orEmpty()) }
    val current = remember { mutableStateOf(editing?.flag("is_current") ?: false) }
    val start = remember { mutableStateOf(editing?.raw("start_date")?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }) }
    val end = remember { mutableStateOf(editing?.raw("end_date")?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }) }
    val description = remember { mutableStateOf(editing?.text("description").orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    RecordSheet(if (editing == null) "Add experience" else "Edit experience", onDismiss) {
        RecordExperienceSheetContent(editing, scope, contactId, onSave, onDismiss, title, companyName, companyId, picking, location, current, start, end, description, saving)
    }
}

/** Adds or edits one education row. */
@Composable
fun RecordEducationSheet(contactId: String, editing: JsonObject?, nextSortOrder: Int, onDismiss: () -> Unit, onSave: () -> Unit) {
    val scope = rememberCoroutineScope()
    val school = remember { mutableStateOf(editing?.text("school_name").orEmpty()) }
    val degree = remember { mutableStateOf(editing?.text("degree").orEmpty()) }
    val field = remember { mutableStateOf(editing?.text("field_of_study").orEmpty()) }
    val startYear = remember { mutableStateOf(editing?.intOf("start_year")?.toString().orEmpty()) }
    val endYear = remember { mutableStateOf(editing?.intOf("end_year")?.toString().orEmpty()) }
    val description = remember { mutableStateOf(editing?.text("description").orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    RecordSheet(if (editing == null) "Add education" else "Edit education", onDismiss) {
        with(RecordEducationSheetBody(editing, scope, contactId, nextSortOrder, onSave, onDismiss, school, degree, field, startYear, endYear, description, saving)) { invoke() }
    }
}

// ── Actions of the person page ──

internal fun autoRelationship(scope: CoroutineScope, model: RecordDetailModel) { scope.launch { clearRelationship(model) } }
internal fun setRelationship(scope: CoroutineScope, model: RecordDetailModel, value: String) { scope.launch { saveRelationship(model, value) } }
internal fun addTask(scope: CoroutineScope, model: RecordDetailModel) {
    scope.launch { runCatching { RecordsService.list("/api/tasks", mapOf("linked_entity_type" to "contact", "linked_entity_id" to model.id)) }.onSuccess { model.tasks = it } }
}
internal fun addExperience(scope: CoroutineScope, model: RecordDetailModel) {
    scope.launch { runCatching { RecordsService.list("/api/experience", mapOf("contact_id" to model.id)) }.onSuccess { model.experience = it } }
}
internal fun addEducation(scope: CoroutineScope, model: RecordDetailModel) {
    scope.launch { runCatching { RecordsService.list("/api/education", mapOf("contact_id" to model.id)) }.onSuccess { model.education = it } }
}
internal fun deleteRecord(scope: CoroutineScope, model: RecordDetailModel, nav: AppNav) { scope.launch { deleteRecordAndBack(model, nav) } }
/** Undoes the last enrichment, then hands the cleared snapshot to [setUndoable]. */
internal fun undoEnrichment(scope: CoroutineScope, id: String, model: RecordDetailModel, setUndoable: (JsonElement?) -> Unit) {
    scope.launch {
        val state = mutableStateOf<JsonElement?>(kotlinx.serialization.json.JsonNull)
        undoEnrichment(id, model, state)
        if (state.value == null) setUndoable(null)
    }
}
