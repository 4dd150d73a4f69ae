package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.Db
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassMenuSection
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Loaders and state setters shared by the record cards and tabs (brief, research, payments,
// assets, comments, sequences, company roles and targets).

internal fun recordBriefCardSetStatus(status: MutableState<String?>, value: String?) { status.value = value }

/**
 * Takes a brief reply: the text under [key] (e.g. "brief" or "catch_up"), its status, run id and
 * generation time, and the records the bullets may link to.
 */
internal fun recordBriefCardApply(
    key: String,
    content: MutableState<String?>,
    status: MutableState<String?>,
    runId: MutableState<String?>,
    generatedAt: MutableState<Instant?>,
    records: MutableState<List<JsonObject>>,
    obj: JsonObject,
) {
    obj.text(key)?.let { content.value = it }
    status.value = obj.text("${key}_status") ?: obj.text("status")
    runId.value = obj.text("${key}_run_id") ?: obj.text("run_id")
    generatedAt.value = obj.dateOf("${key}_generated_at") ?: obj.dateOf("generated_at") ?: generatedAt.value
    obj.arr("records")?.let { records.value = it.objects() }
}

internal fun recordBriefCardOnRun(
    scope: CoroutineScope,
    empty: Boolean,
    base: String,
    entity: String,
    entityId: String,
    status: MutableState<String?>,
    key: String,
    content: MutableState<String?>,
    runId: MutableState<String?>,
    generatedAt: MutableState<Instant?>,
    records: MutableState<List<JsonObject>>,
): Job = scope.launch { runBriefCard(empty, base, entity, entityId, status, key, content, runId, generatedAt, records) }

internal fun recordResearchCardSetUpdatedAt(updatedAt: MutableState<Instant?>, value: Instant?) { updatedAt.value = value }

internal fun recordResearchCardSetText(text: MutableState<String>, value: String) { text.value = value }

/** The date a payment is listed by: when it was paid, else when it was made. */
internal fun recordPaymentsCardDate(payment: JsonObject): Instant? = payment.dateOf("paid_at") ?: payment.dateOf("created_at")

/** Files and links attached to a record. */
internal suspend fun recordAssetsCardLoad(entity: String, entityId: String, assets: MutableState<List<JsonObject>>) {
    val r = RecordsService.get("/api/entity-assets?entity_type=${RecordsService.enc(entity)}&entity_id=${RecordsService.enc(entityId)}") as? JsonObject
    assets.value = r?.arr("assets")?.objects().orEmpty()
}

/** A record's comments and their authors by id; a failed load keeps both and shows a toast. */
internal suspend fun loadComments(
    entity: String,
    entityId: String,
    comments: MutableState<List<JsonObject>>,
    authors: MutableState<Map<String, JsonObject>>,
) {
    try {
        val r = RecordsService.get("/api/comments?entity_type=${RecordsService.enc(entity)}&entity_id=${RecordsService.enc(entityId)}") as? JsonObject
        authors.value = r?.arr("authors")?.objects().orEmpty().associateBy { it.id }
        comments.value = r?.arr("comments")?.objects().orEmpty()
    } catch (e: Exception) {
        Toasts.error("Failed to load comments")
    }
}

/** The contact's sequence enrollments, newest first, with the sequence's name. */
internal suspend fun loadEnrollments(contactId: String, enrollments: MutableState<List<JsonObject>>) {
    enrollments.value = RecordsService.rows(
        Db.from("sequence_enrollments").select("*, sequence:sequences(id,name,status)").eq("contact_id", contactId).order("created_at", false),
    )
}

/** Gives the contact [role] at the model's company, then reloads the company's roles. */
internal suspend fun addRole(model: RecordDetailModel, role: String, contactId: String) {
    try {
        Db.from("company_contact_roles").insert(
            mapOf("company_id" to model.id, "contact_id" to contactId, "role" to role, "sort_order" to model.roles.size),
        ).execute()
        model.roles = contactRoleRows(model)
    } catch (e: Exception) {
        e.toastError("Could not add role")
    }
}

/** Takes [role] (its key) from the contact at this company, then reloads the company's roles. */
internal suspend fun RecordDetailModel.removeRole(role: String, contactId: String) {
    try {
        Db.from("company_contact_roles").delete().eq("company_id", id).eq("role", role).eq("contact_id", contactId).execute()
        roles = contactRoleRows(this)
    } catch (e: Exception) {
        e.toastError("Could not remove role")
    }
}

/**
 * Replaces the company's email domains with the comma- or space-separated [domains]; the first one
 * is primary.
 */
internal suspend fun RecordDetailModel.saveEmailDomains(domains: String) {
    val list = domains.split(',', ' ', '\n').map { it.trim().lowercase().removePrefix("@") }.filter { it.isNotEmpty() }.distinct()
    try {
        Db.from("company_email_domains").delete().eq("company_id", id).execute()
        if (list.isNotEmpty()) {
            Db.from("company_email_domains").insert(
                list.mapIndexed { i, d -> mapOf("company_id" to id, "domain" to d, "is_primary" to (i == 0)) },
            ).execute()
        }
        emailDomains = domains().orEmpty()
    } catch (e: Exception) {
        e.toastError("Could not save domains")
    }
}

/**
 * Puts the company on the target list for timeframe [tf] ("month", "quarter", ...), with the month
 * when one is picked; onChange then reloads the membership.
 */
internal suspend fun setTarget(companyId: String, onChange: () -> Unit, tf: String, month: Int?) {
    try {
        Db.from("target_accounts").delete().eq("company_id", companyId).execute()
        Db.from("target_accounts").insert(
            mapOf("company_id" to companyId, "timeframe" to tf, "month" to month, "owner_id" to RecordsService.getUserId()),
        ).execute()
    } catch (e: Exception) {
        Toasts.error("Could not set target")
        return
    }
    onChange()
}

/** The company's target-list row, or null when it is not a target. */
internal suspend fun loadTarget(companyId: String, target: MutableState<JsonObject?>) {
    try {
        target.value = RecordsService.row(Db.from("target_accounts").select("*").eq("company_id", companyId).limit(1))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toasts.error("Failed to load target")
    }
}

/** Tags the records with [tagId], then tells the caller and closes the picker. */
internal suspend fun applyTagToRecords(entity: RecordEntity, ids: List<String>, onTagged: () -> Unit, onDismiss: () -> Unit, tagId: String) {
    try {
        RecordsService.applyTag(entity.entityType, ids, tagId)
    } catch (e: Exception) {
        Toasts.error("Failed to apply tag")
        return
    }
    onTagged()
    onDismiss()
}

/** A tap on an existing tag in the picker: applies it in this scope. */
internal fun CoroutineScope.runTagPicker(tag: JsonObject, entity: RecordEntity, ids: List<String>, onTagged: () -> Unit, onDismiss: () -> Unit) {
    launch { applyTagToRecords(entity, ids, onTagged, onDismiss, tag.id) }
}

/**
 * The company's target-list control: a pill showing the current target, and a menu that sets it
 * for this month, quarter or year, or takes the company off the list.
 */
@Composable
internal fun TargetMenu(id: String, value: JsonObject?, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    val open = remember { mutableStateOf(false) }
    val timeframe = value?.text("timeframe")
    Box {
        OatButton(title = if (value == null) "Target" else "Target: ${timeframe ?: "set"}", symbol = Icon.target, onClick = { open.value = true })
        AnchoredPanel(expanded = open.value, onDismiss = { open.value = false }, width = 240.dp) {
            GlassMenuSection("Target account")
            val month = LocalDate.now().monthValue
            MenuRow(title = "This month", checked = timeframe == "month" && value?.intOf("month") == month, onClick = {
                open.value = false
                scope.launch { setTargetMonth(month, id, onChanged) }
            })
            listOf("quarter" to "This quarter", "year" to "This year").forEach { (tf, label) ->
                MenuRow(title = label, checked = timeframe == tf, onClick = {
                    open.value = false
                    scope.launch { setTargetFromInput(tf, id, onChanged) }
                })
            }
            if (value != null) MenuRow(title = "Remove target", icon = Icon.trash, destructive = true, onClick = {
                open.value = false
                scope.launch { removeTarget(value, onChanged) }
            })
        }
    }
}

/** A member chip (avatar and name); tapping it lists the workspace's members to pick from. */
@Composable
internal fun RecordMemberControl(members: List<JsonObject>, value: String?, onSelect: (String?) -> Unit) {
    val open = remember { mutableStateOf(false) }
    val current = members.firstOrNull { it.memberId == value }
    Box {
        Row(
            Modifier.clip(ContinuousShape(14.dp)).background(Palette.ink.copy(alpha = 0.06f)).tap { open.value = true }
                .padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (current != null) Avatar(current.memberName, current.memberAvatar, 18.dp)
            Text(current?.memberName ?: "Unassigned", style = Type.chip, maxLines = 1)
        }
        AnchoredPanel(expanded = open.value, onDismiss = { open.value = false }, width = 260.dp) {
            MenuRow(title = "Unassigned", checked = current == null, onClick = { open.value = false; onSelect(null) })
            members.forEach { m ->
                MenuRow(title = m.memberName, checked = m.memberId == value, onClick = { open.value = false; onSelect(m.memberId) })
            }
        }
    }
}

/**
 * One task of a record's tasks tab: a check that marks it done (or open again), its type icon, its
 * text and due date; tapping the row opens the task.
 */
@Composable
internal fun taskRow(t: JsonObject, doneStatuses: Set<String>, nav: AppNav, scope: CoroutineScope, tasks: MutableState<List<JsonObject>?>) {
    val done = t.text("status") in doneStatuses
    Row(
        Modifier.fillMaxWidth().tap { nav.open("/tasks/${t.id}") }.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(20.dp).clip(CircleShape).background(if (done) Palette.ink else Palette.oat)
                .tap { scope.launch { updateTaskStatus(t, if (done) "not_started" else "complete", tasks) } }
                .semanticsLabel(if (done) "Reopen task" else "Complete task"),
            contentAlignment = Alignment.Center,
        ) {
            if (done) IconView(Icon.check, 12.dp, tint = Palette.onInk)
        }
        IconView(RecordTaskIcons.icon(t.text("task_type")), 16.dp, tint = Palette.secondary)
        Column(Modifier.weight(1f)) {
            Text(t.text("title") ?: t.text("description") ?: RecordTaskTypes.label(t.text("task_type")), style = Type.body, maxLines = 2)
            t.dateOf("due_at")?.let { Text("Due ${RecordFormat.day(it)}", style = Type.caption) }
        }
    }
}

/**
 * The enrollment menu's Pause/Resume: closes the menu, then runs the change; the reloaded
 * enrollments land in the tab's list.
 */
@Composable
internal fun rememberSequenceToggleStatusAction(
    scope: CoroutineScope,
    status: String,
    e: JsonObject,
    contactId: String,
    sequenceId: String?,
    enrollments: MutableState<List<JsonObject>?>,
    menu: MutableState<Boolean>,
): () -> Unit = remember(scope, status, e, contactId, sequenceId, enrollments, menu) {
    {
        menu.value = false
        if (sequenceId != null) scope.launch {
            val list = mutableStateOf(enrollments.value.orEmpty())
            pauseOrResumeEnrollment(sequenceId, e, status, contactId, list)
            enrollments.value = list.value
        }
    }
}

/** The enrollment menu's Remove: closes the menu, then takes the contact out of the sequence. */
@Composable
internal fun rememberSequenceRemoveAction(
    scope: CoroutineScope,
    e: JsonObject,
    sequenceId: String?,
    contactId: String,
    enrollments: MutableState<List<JsonObject>?>,
    menu: MutableState<Boolean>,
): () -> Unit = remember(scope, e, sequenceId, contactId, enrollments, menu) {
    {
        menu.value = false
        if (sequenceId != null) scope.launch {
            val list = mutableStateOf(enrollments.value.orEmpty())
            removeFromSequence(sequenceId, e, contactId, list)
            enrollments.value = list.value
        }
    }
}
