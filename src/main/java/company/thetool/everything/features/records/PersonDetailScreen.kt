/*
 * Shows one person record and its related lists, and lets the user edit, merge, enrich, relate and
 * delete it. PersonDetailScreen holds the screen's UI state: the tab, the open sheet, the dialogs
 * and the enrichment undo snapshot. It also starts the loads, builds the page-bar actions and
 * routes each action to a sheet or dialog. PersonDetailBody only reads the shared
 * RecordDetailModel and reports choices back through callbacks. deleteRow and setPrimary write
 * straight to Db tables, refresh parts of that same model afterwards, and report the outcome
 * through Toasts.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.Db
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Loading
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Entry composable for a person id. Every sheet, dialog and page-bar action is wired here, and
 * each one reads or changes the single RecordDetailModel remembered below.
 */
@Composable
fun PersonDetailScreen(id: String) {
    val nav = LocalNav.current
    LocalContext.current
    val scope = rememberCoroutineScope()
    // The model is keyed on id, so opening another person builds a fresh model. The tab, sheet and
    // dialog flags are not keyed, so they carry over when the id changes at the same call site.
    val model = remember(id) { RecordDetailModel(RecordEntity.Person, id) }
    // The starting tab comes from RecordTabMemory under "contact" and falls back to "properties".
    // The onTab callback writes each later choice back to it.
    var tab by remember { mutableStateOf(RecordTabMemory.get("contact", "properties")) }
    var sheet by remember { mutableStateOf<String?>(null) }
    // Null means the experience sheet adds a new entry, and an object means it edits that entry.
    // The same rule holds for editingEducation.
    var editingExperience by remember { mutableStateOf<JsonObject?>(null) }
    var editingEducation by remember { mutableStateOf<JsonObject?>(null) }
    var showDelete by remember { mutableStateOf(false) }
    var showUndo by remember { mutableStateOf(false) }
    // Snapshot saved by the last enrichment; when present, the enrichment can be undone.
    var undoable by remember { mutableStateOf<JsonElement?>(null) }
    var showHidden by remember { mutableStateOf(false) }
    // Shared with PersonDetailBody's LazyColumn so that showTop can follow its scroll position.
    val listState = rememberLazyListState()
    // True once the list has scrolled; the status control in the page bar is then hidden.
    val showTop by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 220 } }

    // Reruns on each new id. The record loads first, and only if it is not already present. The
    // five list loads then run concurrently, and each failure is swallowed so the earlier list
    // value stays.
    LaunchedEffect(id) {
        if (model.record == null) loadRecordDetail(model)
        // The stale refresh and the email's check on visit run beside the loads below.
        personDetailLoadAsync(this, model)
        // coroutineScope suspends until all five launches finish, so the snapshot request below
        // starts only after every list load is done.
        coroutineScope {
            launch { runCatching { RecordsService.list("/api/activities", mapOf("entity_type" to "contact", "entity_id" to model.id)) }.onSuccess { model.activities = it } }
            launch { runCatching { RecordsService.list("/api/tasks", mapOf("linked_entity_type" to "contact", "linked_entity_id" to model.id)) }.onSuccess { model.tasks = it } }
            launch { runCatching { RecordsService.list("/api/experience", mapOf("contact_id" to model.id)) }.onSuccess { model.experience = it } }
            launch { runCatching { RecordsService.list("/api/education", mapOf("contact_id" to model.id)) }.onSuccess { model.education = it } }
            // Duplicates come from the "duplicates" array of the JSON export. A response that is
            // not an object, or has no such array, gives an empty list.
            launch { runCatching { RecordsService.get("/api/contacts/${model.id}/export?format=json") }.onSuccess { model.duplicates = (it as? JsonObject)?.arr("duplicates")?.objects().orEmpty() } }
        }
        // A failed request or a non-object response yields null, which clears undoable and hides
        // the Undo action.
        val snapshot = runCatching { RecordsService.get("/api/contacts/$id/enrichment-snapshot") }.getOrNull() as? JsonObject
        undoable = snapshot?.get("snapshot")
    }
    // Runs in its own effect so live listening does not wait on the loads above.
    LaunchedEffect(id) { model.listenLive() }
    // Fires each time redirectId changes and replaces the current route with that person. Null
    // does nothing.
    LaunchedEffect(model.redirectId) { model.redirectId?.let { nav.replaceTop("/people/$it") } }

    val record = model.record
    val relationship = record?.text("relationship")
    // No actions appear until the record loads. The relationship label capitalises the stored
    // value, so "customer" reads "Relationship: Customer", and null reads "Auto". The submenu
    // holds Auto plus eight values, and only prospect and customer get the "(counted)" suffix.
    val pageActions: List<PageBarAction> = if (record == null) emptyList() else listOf(
        PageBarAction("Edit", icon = Icon.edit) { sheet = "editAll" },
        PageBarAction("Merge", icon = null, text = "merge") { sheet = "merge" },
        PageBarAction("Create deal", icon = Icon.navDeals) { nav.open("/deals?create=1") },
        PageBarAction.divider("rel"),
        PageBarAction("Relationship: ${relationship?.replaceFirstChar { it.uppercase() } ?: "Auto"}", icon = Icon.heart, text = "relationship",
            children = listOf(PageBarAction("Auto", selected = relationship == null) { autoRelationship(scope, model) }) +
                listOf("prospect", "customer", "partner", "investor", "personal", "internal", "vendor", "other").map { value ->
                    PageBarAction(value.replaceFirstChar { it.uppercase() } + if (value == "prospect" || value == "customer") " (counted)" else "", text = "rel-$value", selected = relationship == value) {
                        setRelationship(scope, model, value)
                    }
                }),
        PageBarAction.divider("end"),
    ) + (if (undoable != null && undoable !is JsonNull) listOf(PageBarAction("Undo enrichment", icon = Icon.undo) { showUndo = true }) else emptyList()) +
        PageBarAction("Delete", icon = Icon.trash, danger = true) { showDelete = true }
    // The trailing status control and enrich button are dropped while the record is missing or
    // once showTop turns true after scrolling.
    Page(
        title = record?.text("name"),
        actions = pageActions,
        trailing = if (record == null || showTop) null else {
            {
                // A failed status save is rolled back and shows its message (RecordDetailModel.save).
                RecordOptionControl(
                    kind = RecordOptionKind.Status,
                    options = model.statuses,
                    value = record.text("status"),
                    compact = true,
                    saving = model.enriching,
                    editor = model,
                    onSelect = { scope.launch { personDetailSaveStatus(model, it) } },
                )
                // Keeps the enrich button 8dp to the right of the compact status control.
                Box(Modifier.padding(start = 8.dp)) {
                    RecordEnrichButton(model)
                }
            }
        },
        content = { pad ->
            PullRefresh(onRefresh = { loadRecordDetail(model) }, topPadding = pad.calculateTopPadding()) {
                // Pull-to-refresh reloads only the record through loadRecordDetail, not the
                // related lists.
                PersonDetailBody(
                    kind = RecordEntity.Person,
                    model = model,
                    tab = tab,
                    onTab = { tab = it; RecordTabMemory.set("contact", it) },
                    onAction = { sheet = it },
                    showHidden = showHidden,
                    onShowHidden = { showHidden = it },
                    listState = listState,
                    contentPadding = pad,
                    onAddExperience = { editingExperience = it; sheet = "experience" },
                    onAddEducation = { editingEducation = it; sheet = "education" },
                )
            }
        },
    )

    // Read once and shared by the meeting and compose sheets. Compose receives an empty address
    // when email is null.
    val email = model.email
    // Because sheet is one string, only one sheet is open at a time, and any unknown value renders
    // nothing. The education sheet gets the next sort order as the highest existing value plus
    // one: orders 0 and 2 give 3, and no education gives 0.
    when (sheet) {
        "editAll" -> RecordEditAllSheet(model, onDismiss = { sheet = null })
        "merge" -> RecordMergeSheet(id = id, onDismiss = { sheet = null }, onMerged = { nav.replaceTop("/people/$it") })
        "meeting" -> RecordScheduleMeetingSheet(email = email, personName = record?.text("name"), onDismiss = { sheet = null })
        "sequence" -> RecordSequencePicker(listOf(id), onDismiss = { sheet = null }, onPicked = {})
        "task" -> RecordCreateTaskSheet("contact", id, onDismiss = { sheet = null }, onSave = { addTask(scope, model) })
        "compose" -> RecordComposeSheet(to = email.orEmpty(), onDismiss = { sheet = null })
        "addEmail" -> RecordAddChannelSheet(model, "email", scope, onDismiss = { sheet = null })
        "addPhone" -> RecordAddChannelSheet(model, "phone", scope, onDismiss = { sheet = null })
        "experience" -> RecordExperienceSheet(contactId = id, editing = editingExperience, onDismiss = { sheet = null }, onSave = { addExperience(scope, model); scope.launch { loadRecordDetail(model) } })
        "education" -> RecordEducationSheet(contactId = id, editing = editingEducation, nextSortOrder = (model.education.mapNotNull { it.intOf("sort_order") }.maxOrNull() ?: -1) + 1, onDismiss = { sheet = null }, onSave = { addEducation(scope, model) })
    }
    // The prompt falls back to "this person" when the record or its name is missing.
    if (showDelete) RecordConfirm("Delete ${record?.text("name") ?: "this person"}?", confirmText = "Delete", onDismiss = { showDelete = false }, onConfirm = { deleteRecord(scope, model, nav) })
    // undoEnrichment receives a setter for undoable so it can update or clear the snapshot that
    // controls the Undo action.
    if (showUndo) RecordConfirm("Undo the last enrichment?", confirmText = "Undo enrichment", cancelText = "Keep it", onDismiss = { showUndo = false }, onConfirm = { undoEnrichment(scope, id, model, { undoable = it }) })
}

/**
 * Renders either the loading or error state, or the full record list. It keeps no state of its own
 * and sends tab, hidden-field and sheet choices back to the caller.
 */
@Composable
private fun PersonDetailBody(
    kind: RecordEntity,
    model: RecordDetailModel,
    tab: String,
    onTab: (String) -> Unit,
    onAction: (String) -> Unit,
    showHidden: Boolean,
    onShowHidden: (Boolean) -> Unit,
    listState: LazyListState,
    contentPadding: PaddingValues,
    onAddExperience: (JsonObject?) -> Unit,
    onAddEducation: (JsonObject?) -> Unit,
) {
    val r = model.record
    // Without a record it shows Loading while a load is running, otherwise a Problem view whose
    // retry calls model.load. It returns before building any rows.
    if (r == null) {
        if (model.loading) Loading() else Problem("Record not found.", model.error, { model.load() })
        return
    }
    // Name and tags are shown in the editable hero card (RecordHeroCard, below).
    val strip = supportingStrip(r, kind, model.statuses)
    // Property rows and the hidden count both depend on showHidden, so toggling it rebuilds both.
    val properties = propertyRows(r, kind, showHidden)
    val hiddenCount = hiddenCountFor(r, kind, showHidden)
    // The Relations badge sums four lists: 2 tasks, 1 experience, 1 education and 0 duplicates
    // show "4".
    val segments = listOf(
        SegmentItem("properties", "Properties", icon = Icon.properties),
        SegmentItem("activity", "Activity", "${model.activities.size}", icon = Icon.activity),
        SegmentItem("relations", "Relations", "${model.tasks.size + model.experience.size + model.education.size + model.duplicates.size}", icon = Icon.link),
    )
    // Adds 16dp above and 120dp below the page insets so the first item clears the bar and the
    // last clears bottom overlays.
    LazyColumn(
        state = listState,
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = contentPadding.calculateTopPadding() + 16.dp, bottom = contentPadding.calculateBottomPadding() + 120.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item { RecordHeroCard(r, model) }
        item { DetailActionBar(r, model, kind, onAction) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
                // Model errors are shown above the card even when a record is loaded, for example
                // after a failed save.
                model.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Palette.danger, modifier = Modifier.padding(horizontal = 16.dp)) }
                Card(tone = CardTone.Flat, padding = 0) {
                    Column {
                        StripBody(strip)
                        Segmented(segments, tab, onTab, fill = true)
                        // The activity tab uses 4dp padding and the other tabs use 14dp.
                        val contentPad = if (tab == "activity") PaddingValues(4.dp) else PaddingValues(14.dp)
                        Column(modifier = Modifier.padding(contentPad), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            // Any tab value other than "activity" or "relations" falls through to
                            // Properties, so an unexpected remembered tab still shows content.
                            when (tab) {
                                "activity" -> RecordActivityTab(model.activities)
                                "relations" -> RecordRelationsTab(
                                    kind = kind,
                                    record = r,
                                    tasks = model.tasks,
                                    experience = model.experience,
                                    education = model.education,
                                    duplicates = model.duplicates,
                                    onOpen = LocalNav.current::open,
                                    onAddExperience = { onAddExperience(null) },
                                    onEditExperience = onAddExperience,
                                    onAddEducation = { onAddEducation(null) },
                                    onEditEducation = onAddEducation,
                                    model = model,
                                )
                                else -> RecordPropertiesTab(
                                    kind = kind,
                                    model = model,
                                    rows = properties,
                                    hiddenCount = hiddenCount,
                                    showHidden = showHidden,
                                    onShowHidden = onShowHidden,
                                )
                            }
                        }
                    }
                }
                // The assistant has its own card below the properties card.
                RecordAssistantCard(scope = "contact", recordId = model.record?.text("id").orEmpty())
            }
        }
    }
}

/**
 * Deletes one row by id from the given table and then reloads the experience list, whatever the
 * table. Any exception, including one from the reload after a successful delete, shows errMsg
 * instead of successMsg.
 */
internal suspend fun deleteRow(
    model: RecordDetailModel,
    table: String,
    id: String,
    successMsg: String,
    errMsg: String,
) {
    try {
        Db.from(table).delete().eq("id", id).execute()
        model.reloadExperience()
        Toasts.show(successMsg)
    } catch (_: Exception) {
        Toasts.error(errMsg)
    }
}

// Clears the person's current primary experience, marks the given one as primary and
// copies its title and company onto the person record.
internal suspend fun setPrimary(model: RecordDetailModel, role: JsonObject) {
    // Clears the current primary before marking the new one. These are two separate calls, so if
    // the second fails the person is left with no primary experience and the error toast shows.
    try {
        Db.from("person_experiences")
            .update(mapOf("is_primary" to false))
            .eq("contact_id", model.id)
            .eq("is_primary", true)
            .execute()
        Db.from("person_experiences")
            .update(mapOf("is_primary" to true))
            .eq("id", role.id)
            .execute()

        // Missing fields become empty strings. Title "Lead" at company "Orbit" gives the headline
        // "Lead at Orbit", and with both missing it becomes " at ".
        val title = role.text("title").orEmpty()
        val company = role.text("company_name").orEmpty()
        val personUpdate = mutableMapOf<String, Any?>(
            "job_title" to title,
            "headline" to "$title at $company",
            "primary_role_locked" to true,
        )
        // company_id is sent only when the role has one, so an existing company link on the person
        // is otherwise left unchanged.
        role.text("company_id")?.let { personUpdate["company_id"] = it }
        // The model's record is replaced only when the update returns a record.
        RecordsService.update(RecordEntity.Person, model.id, personUpdate)?.let { model.record = it }

        // A role linked to a company triggers a full model.load. Without one, only the experience
        // list is reloaded.
        if (role.text("company_id") != null) model.load() else model.reloadExperience()
        Toasts.show("Set \"$title\" at $company as primary role")
    } catch (_: Exception) {
        Toasts.error("Failed to set primary role")
    }
}
