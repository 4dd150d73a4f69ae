/*
 * Runs the contract prepare screen. It loads the document row, its recipients, fields and cc list,
 * and the PDF. The user can then add recipients, choose a field type, tap a page to place a field,
 * and move, resize, configure or delete fields before sending. All screen state lives in
 * remembered MutableStates inside PrepareScreen and is passed by reference to the helper functions
 * below. Those helpers update the local list first, then write to the database from a coroutine.
 * Moves and resizes go through persist, which waits for edits to stop and merges one field's
 * pending column changes into a single update.
 */
package company.thetool.everything.features.contracts

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.AreaToggle
import company.thetool.everything.features.automation.EditorSheet
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.GlassCapsuleButton
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * /contracts/<id>/prepare: recipients, and the signing fields each fills, placed on the
 * document's pages; Send mails the signing links.
 */
@Composable
fun PrepareScreen(id: String) {
    val nav = localNav.current
    val scope = rememberCoroutineScope()
    // doc holds the loaded document row; missing, once true, replaces the whole page with a
    // not-found note.
    val doc = remember { mutableStateOf<J?>(null) }
    val missing = remember { mutableStateOf(false) }
    val pdf = remember { mutableStateOf<CPdfDocument?>(null) }
    val recipients = remember { mutableStateOf<List<J>>(emptyList()) }
    val fields = remember { mutableStateOf<List<PrepField>>(emptyList()) }
    val cc = remember { mutableStateOf<List<J>>(emptyList()) }
    val brandColor = remember { mutableStateOf<String?>(null) }
    // selected is the id of the field currently selected on the page; configField is the field
    // whose config sheet is open, and null closes it.
    val selected = remember { mutableStateOf<String?>(null) }
    val configField = remember { mutableStateOf<PrepField?>(null) }
    val setupOpen = remember { mutableStateOf(false) }
    val picker = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    // Taps place a field only while both activeRecipient and activeType are set.
    val activeRecipient = remember { mutableStateOf<String?>(null) }
    val activeType = remember { mutableStateOf<String?>(null) }
    val autoDate = remember { mutableStateOf(false) }
    // The dropdown options and the several-choices flag that new dropdown fields are created with.
    val dropdown = remember { mutableStateOf(listOf("Option 1", "Option 2") to false) }
    val numberFormat = remember { mutableStateOf<String?>(null) }
    val prepError = remember { mutableStateOf("") }
    val prepBusy = remember { mutableStateOf(false) }
    // Holds each field's pending debounced save; it must be a mutable map, because persist returns
    // without saving when its cast to MutableMap fails.
    val persistJobs = remember { mutableMapOf<String, Job>() }
    val me = remember { CAPI.me() }

    // Steps run in order: the document row must exist and have a file_path, or the page shows not
    // found; recipients, fields and cc are loaded next, and a failure there shows a toast and not
    // found, while cancellation is rethrown so leaving the screen stops the load; then the first
    // recipient becomes active and the PDF is opened from a signed storage URL, with a null PDF
    // also counting as not found.
    LaunchedEffect(id) {
        val d = runCatching { CAPI.rows(Db.from("documents").select("*").eq("id", id).limit(1)).firstOrNull() }.getOrNull()
        val path = d?.get("file_path")?.text
        if (d == null || path == null) { missing.value = true; return@LaunchedEffect }
        doc.value = d
        brandColor.value = d["brand_color"].text
        runCatching { loadPrepareData(id, recipients, fields, cc) }.onFailure {
            if (it is CancellationException) throw it
            CToasts.show("Failed to load recipients and fields", true)
            missing.value = true
            return@LaunchedEffect
        }
        activeRecipient.value = recipients.value.firstOrNull()?.get("id")?.text
        pdf.value = runCatching { CPdfStore.document(CAPI.storageSignedUrl("documents", path)) }.getOrNull()
        if (pdf.value == null) missing.value = true
    }

    // signing_order is one past the larger of the recipient count and the highest stored order,
    // with non-numeric orders read as 0: orders 1, 2 and 5 give max(3, 5) + 1 = 6, and an empty
    // list gives 1. The new recipient becomes the active one.
    suspend fun addRecipient(n: String, e: String) {
        try {
            val r = CAPI.insert(
                "recipients",
                mapOf("document_id" to id, "name" to n, "email" to e, "signing_order" to maxOf(recipients.value.size, recipients.value.maxOfOrNull { it["signing_order"].text?.toIntOrNull() ?: 0 } ?: 0) + 1, "status" to "pending"),
            )
            recipients.value = recipients.value + r
            activeRecipient.value = r["id"].text
        } catch (ex: Exception) {
            CToasts.error(ex, "Failed to add recipient")
        }
    }

    // A recipient without an id is ignored. After the server delete, the recipient and its fields
    // are dropped locally, and if it was active the first remaining recipient, or null, takes its
    // place.
    suspend fun removeRecipient(r: J) {
        val rid = r["id"].text ?: return
        try {
            CAPI.delete("recipients", rid)
            recipients.value = recipients.value.filterNot { it["id"].text == rid }
            fields.value = fields.value.filterNot { it.recipientId == rid }
            if (activeRecipient.value == rid) activeRecipient.value = recipients.value.firstOrNull()?.get("id")?.text
        } catch (ex: Exception) {
            CToasts.error(ex, "Failed to remove recipient")
        }
    }

    // The trailing () runs the action at once. The callback ignores its three arguments and, after
    // a successful POST, reloads the contracts list and replaces this route with the contract
    // page; prepBusy is cleared in finally whether or not the send worked.
    fun send() = PrepareSendAction(fields.value, scope, prepError, prepBusy) { _, _, _ ->
        scope.launch {
            try {
                CAPI.json("POST", "/api/documents/$id/send")
                CToasts.show("Sent for signature")
                ContractsListStore.shared.reloadLater()
                nav.replaceTop("/contracts/$id")
            } catch (e: Exception) {
                CToasts.error(e, "Failed to send")
            } finally {
                prepBusy.value = false
            }
        }
    }()

    // The overlay is built once but holds the state objects rather than their values, so it sees
    // later changes to fields, recipients and selection.
    val overlay = remember { PrepareFieldsContent(fields, persistJobs, scope, recipients, brandColor, selected, configField) }
    Page(
        title = doc.value?.get("title")?.text ?: "Prepare",
        actions = listOf(
            PageBarAction(label = "Setup", icon = Icon.settings, run = { setupOpen.value = true }),
            PageBarAction(label = if (prepBusy.value) "Sending..." else "Send", icon = Icon.send, disabled = prepBusy.value, run = { send() }),
        ),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(top = padding.calculateTopPadding())) {
            val document = pdf.value
            // missing is checked first, so a failed load shows the note instead of the skeleton.
            when {
                missing.value -> EmptyNote("Not found", "This document may have been deleted.")
                document == null -> CPdfSkeleton()
                else -> {
                    val type = activeType.value
                    val rid = activeRecipient.value
                    CPdfPages(
                        document,
                        onTap = if (type == null || rid == null) null else { page, point ->
                            scope.launch {
                                addField(id, rid, type, page + 1, point.x.toDouble(), point.y.toDouble(),
                                    autoDate.value, dropdown.value, numberFormat.value, fields, selected)
                            }
                        },
                    ) { page, scale -> with(overlay) { invoke(page + 1, scale) } }
                    Column(
                        Modifier.align(Alignment.BottomCenter).padding(bottom = padding.calculateBottomPadding() + 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (prepError.value.isNotEmpty()) Text(prepError.value, style = Type.sans(13.sp, color = Palette.danger))
                        val recipient = recipients.value.firstOrNull { it["id"].text == rid }
                        // type ?: "" lets the hint still compose while it animates out after
                        // activeType has become null.
                        AnimatedVisibility(type != null) {
                            with(PlacementHint(recipient, type ?: "", activeType)) { Content() }
                        }
                        // The button only opens the setup sheet; its label asks for recipients
                        // first when there are none.
                        if (type == null) GlassCapsuleButton(if (recipients.value.isEmpty()) "Add recipients" else "Add field", Icon.plus, tint = Palette.ink) {
                            setupOpen.value = true
                        }
                    }
                }
            }
        }
    }

    // selfAdded compares the current user's email with each recipient's email, ignoring case.
    if (setupOpen.value) {
        EditorSheet(title = "Setup", onDismiss = { setupOpen.value = false }) {
            PrepareSetupSheetContent(
                documentId = id, cc = cc.value, onCc = { cc.value = it }, doc = doc.value, recipients = recipients.value, me = me,
                selfAdded = recipients.value.any { (it["email"].text ?: "").equals(me.email, ignoreCase = true) },
                scope = scope, onAdd = { n, e -> addRecipient(n, e) },
                activeRecipient = activeRecipient.value, onActiveRecipient = { activeRecipient.value = it },
                onRemove = { removeRecipient(it) }, pickerState = picker, nameState = name, emailState = email,
                activeType = activeType.value, onDismiss = { setupOpen.value = false }, onActiveType = { activeType.value = it },
                autoDate = autoDate.value, onAutoDate = { autoDate.value = it },
                dropdownOptions = dropdown.value.first, dropdownMulti = dropdown.value.second,
                onDropdown = { o, m -> dropdown.value = o to m },
                numberFormat = numberFormat.value, onNumberFormat = { numberFormat.value = it },
            ).Content()
        }
    }
    // The picker only offers people with an email; it closes before adding, and a missing email is
    // passed as an empty string.
    if (picker.value) {
        CRecordPickerSheet(CRecordKind.Person, requireEmail = true, onDismiss = { picker.value = false }) { r ->
            picker.value = false
            scope.launch { addSetupPicked({ n, e -> addRecipient(n, e) }, r, r.email ?: "") }
        }
    }
    // The editor is chosen from the field's type and reads its stored config; each change saves
    // through saveConfig and keeps the other setting from the stored config.
    configField.value?.let { f ->
        EditorSheet(title = f.label, onDismiss = { configField.value = null }) {
            val cfg = J(f.config)
            if (f.type == "dropdown") DropdownOptionsEditor(
                options = cfg["options"].array.mapNotNull { it.text },
                multi = cfg["multi"].bool,
                onOptions = { saveConfig(scope, fields, configField, f, it, cfg["multi"].bool, null) },
                onMulti = { saveConfig(scope, fields, configField, f, cfg["options"].array.mapNotNull { o -> o.text }, it, null) },
            ) else NumberFormatPicker(cfg["numberFormat"].text) { saveConfig(scope, fields, configField, f, null, false, it) }
        }
    }
}

/**
 * Builds the config JSON for a type: options and multi for a dropdown, numberFormat for a number,
 * and an empty object for any other type or a null input. For example, "dropdown" with ["A", "B"]
 * to true gives {"options":["A","B"],"multi":true}.
 */
private fun fieldConfig(type: String, dropdown: Pair<List<String>, Boolean>?, numberFormat: String?) = buildJsonObject {
    if (type == "dropdown" && dropdown != null) {
        putJsonArray("options") { dropdown.first.forEach { add(JsonPrimitive(it)) } }
        put("multi", dropdown.second)
    }
    if (type == "number" && numberFormat != null) put("numberFormat", numberFormat)
}

/** Places a [type] field for recipient [recipientId] at the tapped point, with the type's default size. */
private suspend fun addField(
    documentId: String, recipientId: String, type: String, page: Int, x: Double, y: Double, autoDate: Boolean,
    dropdown: Pair<List<String>, Boolean>, numberFormat: String?, fields: MutableState<List<PrepField>>, selected: MutableState<String?>,
) {
    // Types without an entry in PrepareTypes.dimensions get 200 by 30 points. The tapped point is
    // stored as x_position and y_position, and auto_date can be true only for a date field.
    val (w, h) = PrepareTypes.dimensions[type] ?: (200.0 to 30.0)
    try {
        val row = CAPI.insert(
            "signature_fields",
            mapOf(
                "document_id" to documentId, "recipient_id" to recipientId, "type" to type, "page_number" to page,
                "x_position" to x, "y_position" to y, "width" to w, "height" to h,
                "auto_date" to (type == "date" && autoDate), "config" to fieldConfig(type, dropdown, numberFormat),
            ),
        )
        // The inserted row is parsed back so the new field carries its server id, and it becomes
        // the selected one.
        val f = PrepField.of(row)
        fields.value = fields.value + f
        selected.value = f.id
    } catch (e: Exception) {
        CToasts.error(e, "Failed to place field")
    }
}

private fun saveConfig(
    scope: CoroutineScope, fields: MutableState<List<PrepField>>, configField: MutableState<PrepField?>, f: PrepField,
    options: List<String>?, multi: Boolean, numberFormat: String?,
) {
    // The local list and the open sheet are updated first so the editor shows the new config at
    // once; the database update runs afterwards, and a failure only shows a toast, leaving the
    // local change in place.
    val config = fieldConfig(f.type, options?.let { it to multi }, numberFormat)
    val updated = f.copy(config = config)
    fields.value = fields.value.map { if (it.id == f.id) updated else it }
    configField.value = updated
    scope.launch {
        runCatching { CAPI.update("signature_fields", f.id, mapOf("config" to config)) }
            .onFailure { if (it !is CancellationException) CToasts.show("Failed to save field", true) }
    }
}

/** The colour of recipient [recipientId]: its place in the list, else the brand colour. */
internal fun color(recipients: MutableState<List<J>>, brandColor: MutableState<String?>, recipientId: String): Color {
    // A listed recipient gets the colour for its index; an unknown id falls back to the brand
    // colour, and cHex falls back to a fixed colour when either is missing.
    val i = recipients.value.indexOfFirst { it["id"].text == recipientId }
    val fallback = Color(0xFF3B82F6)
    return if (i >= 0) cHex(CRecipientColors.at(i), fallback) else cHex(brandColor.value, fallback)
}

/** The columns each pending field save holds, so a newer edit joins them instead of dropping them. */
private val pendingPatches = java.util.concurrent.ConcurrentHashMap<Job, Map<String, Any?>>()

/**
 * Saves [patch] to [table] row [id] once edits stop for 400 ms ([jobs] holds each field's pending
 * save); a save still pending for the field is sent with it, the newer values winning. It waits on
 * the app's scope, so a save still waiting when the page is left is sent.
 */
internal fun persist(jobs: Map<String, Job>, scope: CoroutineScope, id: String, patch: Map<String, Any?>, table: String = "signature_fields") {
    // A field's pending save is cancelled and its patch merged under the new one, with the new
    // keys winning: pending {x_position: 10, y_position: 5} plus new {width: 50, height: 20} sends
    // one update with all four, while a new x_position of 12 replaces the 10.
    val pending = jobs as? MutableMap<String, Job> ?: return
    val merged = pending[id]?.let { old -> pendingPatches.remove(old).also { old.cancel() } }.orEmpty() + patch
    // The save waits 400 ms on the app-wide scope, so it is sent even after this screen is gone.
    val job = AppSession.scope.launch {
        delay(400)
        // A save stopped by a newer edit (cancelled, its values sent with that edit's) has not failed.
        runCatching { CAPI.update(table, id, merged) }.onFailure { if (it !is CancellationException) CToasts.show("Failed to save field", true) }
    }
    // The merged patch is recorded under its job so a later edit can take it over, and it is
    // removed once the job completes or is cancelled.
    pendingPatches[job] = merged
    job.invokeOnCompletion { pendingPatches.remove(job) }
    pending[id] = job
}

/** Moves field [id] to ([x], [y]) page points (never above or left of the page). */
internal fun move(fields: MutableState<List<PrepField>>, jobs: Map<String, Job>, scope: CoroutineScope, id: String, x: Double, y: Double) {
    // Coordinates are clamped to at least 0; the local copy moves at once and the server save is
    // debounced.
    val nx = maxOf(0.0, x); val ny = maxOf(0.0, y)
    fields.value = fields.value.map { if (it.id == id) it.copy(x = nx, y = ny) else it }
    persist(jobs, scope, id, mapOf("x_position" to nx, "y_position" to ny))
}

/** Resizes field [id] (at least 20 by 14 points). */
internal fun resize(fields: MutableState<List<PrepField>>, jobs: Map<String, Job>, scope: CoroutineScope, id: String, w: Double, h: Double) {
    // Sizes are clamped to at least 20 by 14 points, so a width of 8 becomes 20.
    val nw = maxOf(20.0, w); val nh = maxOf(14.0, h)
    fields.value = fields.value.map { if (it.id == id) it.copy(width = nw, height = nh) else it }
    persist(jobs, scope, id, mapOf("width" to nw, "height" to nh))
}

/** Deletes field [id]. */
internal fun removeField(scope: CoroutineScope, fields: MutableState<List<PrepField>>, selected: MutableState<String?>, id: String) {
    // The field disappears locally and loses its selection before the delete is sent; a failed
    // delete only shows a toast.
    fields.value = fields.value.filterNot { it.id == id }
    if (selected.value == id) selected.value = null
    scope.launch { runCatching { CAPI.delete("signature_fields", id) }.onFailure { CToasts.show("Failed to delete field", true) } }
}

/**
 * Checks the placed fields before sending: every document needs at least one signature field.
 * [router] runs the send with [prepBusy] set.
 */
internal fun runPrepare(
    list: List<PrepField>, scope: CoroutineScope, prepError: MutableState<String>, prepBusy: MutableState<Boolean>,
    router: (Any?, Any?, Any?) -> Unit,
) {
    // While a send is in progress, further presses do nothing.
    if (prepBusy.value) return
    // Sending needs at least one field of type signature; otherwise only the error text is set.
    if (list.none { it.type == "signature" }) {
        prepError.value = "Place at least one signature field before sending."
        return
    }
    // The error is cleared and busy set before router runs, and clearing busy again is left to
    // router.
    prepError.value = ""
    prepBusy.value = true
    router(list, scope, null)
}

/**
 * A prefilled field's focus change: [focused] follows the field; leaving it saves its value
 * (an error shows under the field).
 */
internal fun prepareScreenFocus(
    documentId: String, focused: MutableState<String?>, fieldValues: SnapshotStateMap<String, String>,
    errors: SnapshotStateMap<String, String?>, scope: CoroutineScope, fieldId: String, state: FocusState,
) {
    // Gaining focus records the field; losing it acts only if this field was the one recorded, so
    // a blur from another field neither clears the record nor saves.
    if (state.hasFocus) { focused.value = fieldId; return }
    if (focused.value != fieldId) return
    focused.value = null
    // A field with no entered value is not saved. On success, errors holds null for the field, and
    // on failure it holds the message shown under it.
    val value = fieldValues[fieldId] ?: return
    scope.launch {
        errors[fieldId] = try {
            CAPI.update("signature_fields", fieldId, mapOf("value" to value, "document_id" to documentId)); null
        } catch (e: Exception) {
            cMessage(e, "Failed to save")
        }
    }
}

/** The hairline between the setup sheet's sections. */
@Composable
internal fun PrepareSetupSheetDivider() {
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(0.5.dp).background(Palette.hairline))
}

/** A dropdown field's options (one a line) and whether several may be chosen. */
@Composable
internal fun DropdownOptionsEditor(options: List<String>, multi: Boolean, onOptions: (List<String>) -> Unit, onMulti: (Boolean) -> Unit) {
    // The text is remembered once, so later changes to options do not overwrite what is being
    // typed. Blank lines stay in the box, while onOptions gets only trimmed, non-empty lines:
    // "A\n\n B " gives ["A", "B"].
    val text = remember { mutableStateOf(options.joinToString("\n")) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CLabel("Options (one per line)")
        CWellField("Option 1", value = text.value, minLines = 3, onValueChange = {
            text.value = it
            onOptions(it.lines().map { l -> l.trim() }.filter { l -> l.isNotEmpty() })
        })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Allow several choices", Modifier.weight(1f), style = Type.body)
            AreaToggle(value = multi, onValue = onMulti, glyph = Palette.ink)
        }
    }
}

/** A number field's format: plain, currency or percent. */
@Composable
internal fun NumberFormatPicker(value: String?, onChange: (String?) -> Unit) {
    // A null value is shown as the plain number format.
    val formats = listOf("number" to "Number", "currency" to "Currency", "percent" to "Percent")
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CLabel("Format")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            formats.forEach { (k, l) -> CTogglePill(l, selected = (value ?: "number") == k, onSelect = { onChange(k) }) }
        }
    }
}
