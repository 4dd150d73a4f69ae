/*
 * Shows a template's PDF with its field zones and lets the user add fields and edit each one's
 * label, placeholder and required flag. A LaunchedEffect loads the template row, its fields in
 * sorted order and the PDF. A missing row, file path or PDF marks the screen as not found. Picking
 * a type from the "Add field" menu arms a single tap on the page, and that tap inserts a row
 * through addZone and selects it. Sheet edits go through templateEditScreenUpdate, which patches
 * the in-memory list at once and hands the same patch to persist, keyed by field id in the shared
 * jobs map. templateEditScreenRemove drops a field locally before the server delete runs.
 */
package company.thetool.everything.features.contracts

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.AreaToggle
import company.thetool.everything.features.automation.EditorSheet
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.GlassCapsuleButton
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import androidx.compose.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The zone types a template offers: type, label, icon (the type's [TemplateFieldTypes] icon). */
private val zoneTypes = listOf("text" to "Text", "number" to "Number", "currency" to "Currency", "date" to "Date", "checkbox" to "Checkbox")
    .map { (type, label) -> Triple(type, label, TemplateFieldTypes.icon(type)) }

/**
 * /templates/<id>/edit: the template's PDF with its fields (zones). Pick a type and tap the page
 * to add one; drag to move, the corner to resize, the gear to edit its label and options.
 */
@Composable
fun TemplateEditScreen(id: String) {
    val scope = rememberCoroutineScope()
    // The template row stays null until loading finishes; until then the title falls back to "Edit
    // template" and isZone is false.
    val template = remember { mutableStateOf<J?>(null) }
    val missing = remember { mutableStateOf(false) }
    val pdf = remember { mutableStateOf<CPdfDocument?>(null) }
    val fields = remember { mutableStateOf<List<TField>>(emptyList()) }
    val selected = remember { mutableStateOf<String?>(null) }
    val sheetOpen = remember { mutableStateOf(false) }
    // This is the zone type armed for the next page tap; while it is null, onTap is null and taps
    // on the page add nothing.
    val activeType = remember { mutableStateOf<String?>(null) }
    // Maps each field id to its pending save job. It is remembered so the map lives across
    // recompositions and is shared by the overlay and templateEditScreenUpdate.
    val jobs = remember { mutableMapOf<String, Job>() }
    // Keyed on id, so loading runs again if the same screen is reused for another template.
    LaunchedEffect(id) {
        // A failed query is treated the same as no matching row.
        val t = runCatching { CAPI.rows(Db.from("templates").select("*").eq("id", id).limit(1)).firstOrNull() }.getOrNull()
        val path = t?.get("file_path")?.text
        // Without a file_path there is no PDF to open, so loading stops and the not-found note
        // shows.
        if (t == null || path == null) { missing.value = true; return@LaunchedEffect }
        template.value = t
        // If the fields query fails, the list is empty, so the PDF still opens with no zones
        // rather than failing.
        fields.value = runCatching {
            CAPI.rows(Db.from("template_fields").select("*").eq("template_id", id))
        }.getOrDefault(emptyList()).map { TField.of(it) }.sortedWith(TemplateFieldOrderComparator())
        // The PDF opens from a signed URL for file_path in the "documents" bucket. If that fails,
        // missing is set, so the screen shows the note instead of a skeleton that never ends.
        pdf.value = runCatching { CPdfStore.document(CAPI.storageSignedUrl("documents", path)) }.getOrNull()
        if (pdf.value == null) missing.value = true
    }
    // This is true only for a template whose mode is "zone".
    val isZone = template.value?.get("mode")?.text == "zone"
    // The overlay is rebuilt only when isZone changes. Between rebuilds it still sees changes
    // because it holds the same state objects rather than copies.
    val overlay = remember(isZone) { ZonePageContent(fields, jobs, scope, isZone, selected, sheetOpen) }
    Page(title = template.value?.get("title")?.text ?: "Edit template") { padding ->
        Box(Modifier.fillMaxSize().padding(top = padding.calculateTopPadding())) {
            val doc = pdf.value
            when {
                // missing is checked before doc, so a failed PDF load shows the note rather than
                // the skeleton.
                missing.value -> EmptyNote("Template not found")
                doc == null -> CPdfSkeleton()
                else -> {
                    val type = activeType.value
                    CPdfPages(
                        doc,
                        onTap = if (type == null) null else { page, point ->
                            activeType.value = null
                            scope.launch { addZone(id, type, page + 1, point.x.toDouble(), point.y.toDouble(), fields, selected) }
                        },
                    ) { page, scale -> with(overlay) { invoke(page + 1, scale) } }
                    Column(
                        Modifier.align(Alignment.BottomCenter).padding(bottom = padding.calculateBottomPadding() + 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The hint shows only while a type is armed, and the menu below is hidden
                        // during that time.
                        AnimatedVisibility(activeType.value != null) { TypeHintContent(zoneTypes, activeType)(this) }
                        val menu = remember { mutableStateOf(false) }
                        if (activeType.value == null) GlassMenu(state = menu, trigger = {
                            GlassCapsuleButton("Add field", Icon.plus, tint = Palette.ink) { menu.value = true }
                        }) {
                            zoneTypes.forEach { (t, label, icon) -> item(label, icon, onClick = { activeType.value = t }) }
                        }
                    }
                }
            }
        }
    }
    // The field is looked up again on every composition, so the sheet shows the latest patched
    // values and closes by itself once the field is gone.
    val field = fields.value.firstOrNull { it.id == selected.value }
    if (sheetOpen.value && field != null) {
        EditorSheet(title = "Field", onDismiss = { sheetOpen.value = false }) {
            CLabel("Label")
            // Every keystroke patches the field right away and restarts its debounced save.
            CWellField("Label", value = field.label, onValueChange = { templateEditScreenUpdate(jobs, scope, fields, isZone, field.id, mapOf("label" to it)) })
            CLabel("Placeholder")
            CWellField("Placeholder", value = field.placeholder ?: "", onValueChange = { templateEditScreenUpdate(jobs, scope, fields, isZone, field.id, mapOf("placeholder" to it)) })
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Required", Modifier.weight(1f), style = Type.body)
                AreaToggle(value = field.required, onValue = { templateEditScreenUpdate(jobs, scope, fields, isZone, field.id, mapOf("required" to it)) }, glyph = Palette.ink)
            }
        }
    }
}

/** Adds a [type] field to [page] at the tapped point and selects it. */
private suspend fun addZone(templateId: String, type: String, page: Int, x: Double, y: Double, fields: MutableState<List<TField>>, selected: MutableState<String?>) {
    // The new field's label is its type's label from zoneTypes; an unknown type gets "Field".
    val label = zoneTypes.firstOrNull { it.first == type }?.second ?: "Field"
    // Checkboxes start at 20 by 20, and every other type starts at 200 by 30.
    val (w, h) = if (type == "checkbox") 20.0 to 20.0 else 200.0 to 30.0
    // field_order is the current field count, so with three fields the new one gets 3 and joins
    // after them.
    try {
        val row = CAPI.insert(
            "template_fields",
            mapOf(
                "template_id" to templateId, "label" to label, "type" to type, "page_number" to page,
                "x_position" to x, "y_position" to y, "width" to w, "height" to h,
                "required" to false, "field_order" to fields.value.size,
            ),
        )
        // The list and the selection change only after the server returns the row, so the new
        // field carries the server's id.
        val f = TField.of(row)
        fields.value = fields.value + f
        selected.value = f.id
    } catch (e: Exception) {
        // A failed insert only shows a toast; the type was already disarmed, so the user has to
        // pick it again.
        CToasts.error(e, "Failed to add field")
    }
}

/** [field] with [patch] (template_fields columns) applied. */
private fun TField.patched(patch: Map<String, Any?>): TField {
    // The patch's entries are applied one after another, each copying the field.
    var f = this
    // Numbers go through Number, so an Int 200 and a Double 200.0 both store 200.0. An empty
    // placeholder becomes null. Unknown keys leave the field unchanged but are still passed to
    // persist.
    for ((k, v) in patch) f = when (k) {
        "x_position" -> f.copy(x = (v as Number).toDouble())
        "y_position" -> f.copy(y = (v as Number).toDouble())
        "width" -> f.copy(width = (v as Number).toDouble())
        "height" -> f.copy(height = (v as Number).toDouble())
        "label" -> f.copy(label = v as String)
        "placeholder" -> f.copy(placeholder = (v as String?)?.ifEmpty { null })
        "required" -> f.copy(required = v as Boolean)
        else -> f
    }
    return f
}

/**
 * Applies [patch] to field [fieldId] at once and saves it after edits stop for a moment ([jobs]
 * holds each field's pending save).
 */
fun templateEditScreenUpdate(
    jobs: Map<String, Job>, scope: CoroutineScope, fields: MutableState<List<TField>>, isZone: Boolean,
    fieldId: String, patch: Map<String, Any?>,
) {
    // The local list is patched first so the UI follows each keystroke or drag, while persist
    // saves the same patch under this field's entry in jobs.
    fields.value = fields.value.map { if (it.id == fieldId) it.patched(patch) else it }
    persist(jobs, scope, fieldId, patch, "template_fields")
}

/** Deletes field [fieldId]; it leaves the page at once. */
fun templateEditScreenRemove(
    scope: CoroutineScope, isZone: Boolean, fields: MutableState<List<TField>>, selected: MutableState<String?>, fieldId: String,
) {
    // The field leaves the list before the delete request; if the delete fails, only a toast shows
    // and the field stays off the list.
    fields.value = fields.value.filterNot { it.id == fieldId }
    // Clearing the selection makes the sheet's lookup find nothing, so an open field sheet closes.
    if (selected.value == fieldId) selected.value = null
    scope.launch { runCatching { CAPI.delete("template_fields", fieldId) }.onFailure { CToasts.show("Failed to delete field", true) } }
}
