/*
 * Loads a template row, then its ordered fields, then its line items (only for non-zone
 * templates), then the PDF through a signed storage URL, and lets the user fill the fields and
 * create a new draft document. The field values live in one snapshot map keyed by field id. The
 * page overlays, the fill sheet and create() all read or write that same map, so an edit anywhere
 * recomposes the overlays. create() checks the inputs, fills the PDF, uploads it, inserts a
 * documents row and then navigates to the prepare route. TemplateFillSheet edits the title, values
 * and lines, and can auto-fill values from a picked person record. FieldOverlay draws each field
 * as a box scaled onto its page.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.EditorSheet
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.GlassCapsuleButton
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Accent colour shared by the overlays and the sheet: field borders, hints, the checked-box
 * highlight and the picked-record row.
 */
private val indigo = Color(0xFF6366F1)

/**
 * TemplateUseScreen — use a template to create a new document.
 *
 * Loads the template (for its file path & title), its template_fields and line items,
 * and shows the PDF with the field overlays plus a Fields button that opens the fill sheet.
 */
@Composable
fun TemplateUseScreen(id: String) {
    val nav = LocalNav.current
    // create() launches its upload-and-insert coroutine on this composition-bound scope.
    val scope = rememberCoroutineScope()

    // Stays null until the first query succeeds; isZone reads it, so zone mode is false until
    // then.
    var template by remember { mutableStateOf<J?>(null) }
    // Set by any failed loading step. The body then shows the not-found note in place of the PDF
    // or the skeleton.
    var missing by remember { mutableStateOf(false) }
    // Non-null only after both the signed URL and the document load succeed. It gates the Create
    // action and the page rendering.
    var pdf by remember { mutableStateOf<CPdfDocument?>(null) }
    var fields by remember { mutableStateOf<List<TField>>(emptyList()) }
    // String values keyed by field id, with checkboxes stored as "true"/"false". Because this is a
    // snapshot map, writes from the sheet or autofill recompose the overlays without any callback.
    val values = remember { mutableStateMapOf<String, String>() }
    var lines by remember { mutableStateOf<List<QuoteLine>>(emptyList()) }
    // Editable document title, seeded from the template title. The page bar keeps showing the
    // template's own title.
    var title by remember { mutableStateOf("") }
    var sheetOpen by remember { mutableStateOf(false) }
    // Disables Create while a creation runs; reset in finally.
    var creating by remember { mutableStateOf(false) }
    // Held here so the sheet still shows the chosen record after it is closed and reopened.
    var pickedRecord by remember { mutableStateOf<CPickedRecord?>(null) }

    // Example: mode "zone" gives true; an absent mode or an unloaded template gives false.
    val isZone = template?.get("mode")?.text == "zone"

    // Keyed on id, so a new id restarts loading. The steps run in order and each failure returns
    // early after setting missing.
    LaunchedEffect(id) {
        // runCatching turns a query error into null, so a failed query and an absent row both end
        // as missing.
        val t = runCatching {
            CAPI.rows(
                Db.from("templates").select("*").eq("id", id).limit(1)
            ).firstOrNull()
        }.getOrNull()
        val filePath = t?.get("file_path")?.text
        // A row without file_path cannot yield a PDF, so it is handled like a missing row.
        if (t == null || filePath == null) {
            missing = true
            return@LaunchedEffect
        }
        template = t
        // An absent title becomes "", which create() rejects until the user types one.
        title = t.get("title").text ?: ""
        // If the field query fails, the template is treated as missing and the PDF is not loaded.
        fields = runCatching {
            CAPI.rows(
                Db.from("template_fields").select("*").eq("template_id", id)
                    .order("field_order")
            )
        }.getOrElse { missing = true; return@LaunchedEffect }.map { TField.of(it) }
        // Seeds defaults before the sheet is first shown. A checkbox default counts as checked
        // only if it is exactly "true", so "yes" or null become "false". Other types with no
        // default get no entry, which every reader treats as "".
        for (tf in fields) {
            if (tf.type == "checkbox") {
                values[tf.id] = if (tf.defaultValue == "true") "true" else "false"
            } else tf.defaultValue?.let { values[tf.id] = it }
        }

        // Zone templates skip line items entirely, and create() passes them an empty quote.
        if (t.get("mode").text != "zone") {
            // Joins each line item to its product. A query failure here also marks the template
            // missing.
            lines = runCatching {
                CAPI.rows(
                    Db.from("template_line_items").select("*, products(*)")
                        .eq("template_id", id).order("sort_order")
                )
            }.getOrElse { missing = true; return@LaunchedEffect }.map { li ->
                val p = li.get("products")
                // Fallbacks: id "", name "Product", unit "", quantity 1.0, discount type "none";
                // price and discount value are passed as read.
                QuoteLine(
                    li.get("id").text ?: "",
                    p.get("name").text ?: "Product",
                    p.get("price").num,
                    p.get("unit").text ?: "",
                    li.get("quantity").double ?: 1.0,
                    li.get("discount_type").text ?: "none",
                    li.get("discount_value").num
                )
            }
        }

        // The PDF loads last, so only after fields and lines have succeeded. A null signed URL is
        // turned into an exception, so it and any load error both set missing.
        try {
            val url = CAPI.storageSignedUrl("documents", filePath)
                ?: throw CAPI.Failure(0, "Failed to load PDF")
            pdf = CPdfStore.document(url)
        } catch (e: Exception) {
            missing = true
        }
    }

    // All validation runs synchronously before any network work.
    fun create() {
        // Check required fields before creating. Outside zone mode, number/currency/date fields are skipped.
        for (f in fields) {
            if (!f.required) continue
            // An absent value counts as "".
            val v = values[f.id] ?: ""
            // Example: a required checkbox holding "false" is unfilled, and so is a text value of
            // "  " because isBlank ignores whitespace.
            var unfilled: Boolean = if (f.type == "checkbox") v != "true" else v.isBlank()
            if (!isZone && f.type in setOf("number", "currency", "date")) unfilled = false
            if (unfilled) {
                // Stops at the first unfilled field in field_order, so one toast appears and the
                // sheet opens for the user to fix it.
                CToasts.show("\"${f.label}\" is required", true); sheetOpen = true; return
            }
        }
        val name = title.trim()
        if (name.isEmpty()) { CToasts.show("Please enter a document title", true); return }
        // Local copies let the null checks hold inside the coroutine below.
        val doc = pdf; val t = template
        if (doc == null || t == null) {
            CToasts.show("Failed to load template PDF", true); return
        }
        // Set before launch so the action disables at once.
        creating = true
        scope.launch {
            try {
                val me = CAPI.me()
                // An empty id ends the flow; finally still clears creating.
                if (me.id.isEmpty()) { CToasts.show("You must be logged in", true); return@launch }

                // values.toMap() copies the map, so edits made in the sheet during filling do not
                // change this run.
                val pdfBytes = TemplatePdfFiller.fill(
                    doc = doc,
                    fields = fields,
                    values = values.toMap(),
                    quote = if (isZone) emptyList() else lines,
                    zone = isZone
                )
                // Example: user id "u1" and title "Lease" give "u1/<millis>-" followed by the safe
                // form of "Lease.pdf". The timestamp keeps repeated names apart.
                val filePath = "${me.id}/${System.currentTimeMillis()}-${CAPI.storageSafeName("$name.pdf")}"
                // Uploading happens before the insert, so a failed upload stops before any
                // documents row is written.
                try { CAPI.storageUpload("documents", filePath, pdfBytes, "application/pdf") }
                catch (e: Exception) { CToasts.show("Failed to upload document: ${cMessage(e, "try again")}", true); return@launch }

                // Inserts a draft owned by the current user that points at the uploaded path; the
                // description names the source template.
                val inserted = try {
                    CAPI.insert(
                        "documents",
                        mapOf(
                            "owner_id" to me.id, "title" to name,
                            "description" to "Created from template: ${t.get("title").text ?: ""}",
                            "file_path" to filePath, "status" to "draft")
                    )
                } catch (e: Exception) {
                    CToasts.show("Failed to create document: ${cMessage(e, "try again")}", true); return@launch
                }
                CToasts.show("Document created! Now add recipients and signing fields.")
                // Refreshes the contracts list so the new draft appears there.
                ContractsListStore.shared.reloadLater()
                // Moves on to the prepare route for the inserted row's id.
                nav.replaceTop("/contracts/${inserted.get("id").text}/prepare")
            } catch (e: Exception) { CToasts.error(e, "Something went wrong") } finally { creating = false }
        }
    }

    // Create shows only once the PDF is loaded, and reads "..." while a creation runs.
    Page(
        title = template?.get("title")?.text ?: "",
        actions = if (pdf == null) emptyList<PageBarAction>() else listOf(PageBarAction(
            label = if (creating) "..." else "Create",
            icon = Icon.check,
            disabled = creating,
            onTap = { create() })),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(top = padding.calculateTopPadding()), contentAlignment = Alignment.TopStart) {
            // Local val so the null check smart-casts.
            val document = pdf
            // missing is checked first, so the not-found note wins over any other state.
            if (missing) {
                EmptyNote("Template not found")
            } else if (document != null) {
                // pageIndex is zero-based while field.page is one-based. For example, fields on
                // page 1 are drawn on pageIndex 0.
                CPdfPages(document) { pageIndex, scale ->
                    for (field in fields.filter { it.page == pageIndex + 1 }) {
                        // Tapping any overlay opens the fill sheet.
                        FieldOverlay(field, values[field.id] ?: "", fill = true, scale = scale) { sheetOpen = true }
                    }
                }
                // Fields button at bottom-left
                GlassCapsuleButton(
                    title = "Fields", symbol = Icon.settings, tint = Palette.ink,
                    modifier = Modifier.align(Alignment.BottomStart)
                        .padding(start = 20.dp, bottom = padding.calculateBottomPadding() + 16.dp)
                ) { sheetOpen = true }
            } else {
                // Shown while the PDF is neither loaded nor marked missing.
                CPdfSkeleton()
            }
        }
    }

    // Fields sheet
    if (sheetOpen) {
        // Gets the same values map to edit in place; title, lines and picked record flow back
        // through callbacks.
        TemplateFillSheet(
            isZone = isZone, docTitle = title, onTitleChange = { title = it },
            fields = fields, values = values, lines = lines, onLinesChange = { lines = it },
            pickedRecord = pickedRecord, onPickedRecordChange = { pickedRecord = it },
            onDismiss = { sheetOpen = false }
        )
    }
}

// ── Template fill sheet ──

@Composable
private fun TemplateFillSheet(
    isZone: Boolean, docTitle: String, onTitleChange: (String) -> Unit,
    fields: List<TField>, values: SnapshotStateMap<String, String>,
    lines: List<QuoteLine>, onLinesChange: (List<QuoteLine>) -> Unit,
    pickedRecord: CPickedRecord?, onPickedRecordChange: (CPickedRecord?) -> Unit,
    onDismiss: () -> Unit
) {
    // Picker state is local to the sheet, so it resets whenever the sheet closes.
    var showRecordPicker by remember { mutableStateOf(false) }
    // The date field whose picker is open; null means no picker.
    var activeDateField by remember { mutableStateOf<TField?>(null) }

    /** Autofill field values from a picked record. */
    fun autofill(record: CPickedRecord) {
        // The picked row is read as a contact, with its company nested under "companies" by the
        // picker's select.
        val contact = record.row
        // A null company drops to c = null, so every company.* key maps to null.
        val c = contact.get("companies").takeIf { !it.isNull }

        // Each key picks the first non-null source. first_name tries nickname, then first_name,
        // then the first word of name, so "A B" gives "A". company.name prefers legal_name over
        // name.
        val byKey: Map<String, String?> = mapOf(
            "contact.name" to contact.get("name").text,
            "contact.first_name" to (contact.get("nickname").text ?: contact.get("first_name").text ?: contact.get("name").text?.split(" ")?.firstOrNull()),
            "contact.last_name" to contact.get("last_name").text,
            "contact.email" to contact.get("email").text,
            "contact.phone" to contact.get("phone").text,
            "contact.job_title" to contact.get("job_title").text,
            "company.name" to c?.let { it.get("legal_name").text ?: it.get("name").text },
            "company.legal_name" to c?.get("legal_name")?.text,
            "company.billing_address" to c?.let { it.get("billing_address").text ?: it.get("headquarters").text },
            "company.domain" to c?.let { it.get("website_url").text ?: it.get("domain").text },
            "company.industry" to c?.get("industry")?.text,
        )

        // Label aliases used when a field has no known mapping.
        val aliases = listOf(
            listOf("company name", "company legal name", "legal name", "business name") to "company.name",
            listOf("company address", "company legal address", "legal address", "billing address", "business address", "address") to "company.billing_address",
            listOf("contact name", "full name", "signer name", "recipient name") to "contact.name",
            listOf("first name") to "contact.first_name",
            listOf("last name") to "contact.last_name",
            listOf("email", "contact email", "email address") to "contact.email",
            listOf("phone", "contact phone", "phone number") to "contact.phone",
            listOf("job title", "title", "role", "position") to "contact.job_title",
            listOf("company domain", "domain", "website") to "company.domain",
            listOf("industry") to "company.industry",
        )

        // Counts only fields actually written, for the toast.
        var filled = 0
        for (f in fields) {
            // Mapping "none" opts a field out of both direct and alias lookup.
            if (f.mapping == "none") continue
            // An explicit mapping is used only if it is a key of byKey; a null or unknown mapping
            // falls through to label matching.
            val key: String? = if (f.mapping != null && byKey.containsKey(f.mapping)) f.mapping else {
                val lbl = f.label.lowercase().trim()
                // Matches either way round, and entry order decides ties; entries whose value is
                // null are skipped so a later one can match. "Title" matches only "job title",
                // giving contact.job_title. An empty label is contained in every alias, so it
                // takes the first entry with a value.
                val hit = aliases.firstOrNull { (labels, k) -> labels.any { lbl.contains(it) || it.contains(lbl) } && byKey[k] != null }
                hit?.second
            }
            // A missing key or a null value skips the field without counting it.
            val v = byKey[key ?: continue] ?: continue
            // Overwrites any existing value, including one the user typed.
            values[f.id] = v
            filled++
        }
        // Example: 1 gives "Auto-filled 1 field" and 3 gives "Auto-filled 3 fields".
        CToasts.show("Auto-filled $filled field${(if (filled == 1) "" else "s")}")
    }

    EditorSheet(title = "Fill Template", onDismiss = onDismiss) {
        // "Auto-fill from record" picker
        Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            Text(if (pickedRecord != null) "SOURCE RECORD" else "AUTO-FILL FROM RECORD", color = Palette.faint, style = Type.sans(10.sp, FontWeight.SemiBold),
                modifier = Modifier.padding(bottom = 6.dp).offset(x = (-4).dp))
            // The whole row opens the picker, both for a first pick and for "Change".
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(if (pickedRecord != null) indigo.copy(alpha = 0.06f) else Color.White)
                    .clickable { showRecordPicker = true }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (pickedRecord != null) {
                    Box(Modifier.clip(CircleShape).background(indigo).padding(1.dp)) {
                        IconView(Icon.user, 12.dp, tint = Color.White)
                    }
                    Spacer(Modifier.width(9.dp))
                    Column(Modifier.weight(1f)) {
                        Text(pickedRecord.name, color = Palette.ink, style = Type.sans(13.sp, FontWeight.SemiBold), maxLines = 1)
                        if (pickedRecord.subtitle != null) Text(pickedRecord.subtitle, color = Palette.faint, style = Type.sans(11.sp), maxLines = 1)
                    }
                    Text("Change", color = indigo, style = Type.sans(12.sp, FontWeight.Bold))
                } else {
                    IconView(Icon.user, 12.dp, tint = indigo)
                    Spacer(Modifier.width(9.dp))
                    Text("Fill matching fields by name", color = indigo, style = Type.sans(13.sp, FontWeight.SemiBold), modifier = Modifier.weight(1f))
                    IconView(Icon.arrowRight, 10.dp, modifier = Modifier.alpha(0.6f), tint = Palette.faintest)
                }
            }
        }

        // The title edited here is the one create() trims and checks.
        FieldLabel("DOCUMENT TITLE")
        CapsuleInput("Title", docTitle, onChange = onTitleChange)

        // Custom fields
        if (fields.isNotEmpty()) {
            SheetSection("CUSTOM FIELDS") {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    for (f in fields) {
                        // An absent value shows as "".
                        val value = values[f.id] ?: ""
                        // Required fields get " *", matching the check in create().
                        val label = f.label + if (f.required) " *" else ""
                        when (f.type) {
                            "date" -> {
                                // Typing is not possible here. Tapping sets activeDateField, which
                                // opens PODateSheet below.
                                PODateCapsuleInput(label, value, placeholder = "Select date", onChoose = { activeDateField = f })
                            }
                            "number" -> {
                                // The number keyboard only shapes input; the value is stored as
                                // the typed string.
                                CapsuleInput(label, value,
                                    placeholder = f.placeholder ?: "0", keyboardType = KeyboardType.Number, onChange = { values[f.id] = it })
                            }
                            "currency" -> {
                                CapsuleInput(label, value,
                                    placeholder = f.placeholder ?: "0.00", keyboardType = KeyboardType.Decimal, onChange = { values[f.id] = it })
                            }
                            "checkbox" -> {
                                // The toggle writes "true"/"false", the exact strings that
                                // create() and FieldOverlay compare against.
                                val isChecked = value == "true"
                                Row(
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                        .background(if (isChecked) indigo.copy(alpha = 0.08f) else Palette.surface)
                                        .border(1.dp, if (isChecked) indigo.copy(alpha = 0.4f) else Palette.hairline, RoundedCornerShape(12.dp))
                                        .clickable { values[f.id] = if (isChecked) "false" else "true" }
                                        .padding(horizontal = 14.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Box(Modifier.size(20.dp).clip(RoundedCornerShape(5.dp))
                                        .background(if (isChecked) indigo else Color.Transparent)
                                        .border(1.5.dp, if (isChecked) indigo else Palette.faintest, RoundedCornerShape(5.dp)),
                                        contentAlignment = Alignment.Center) {
                                        if (isChecked) IconView(Icon.check, 11.dp, tint = Color.White)
                                    }
                                    Spacer(Modifier.width(12.dp))
                                    Text(label, color = Palette.ink, style = Type.sans(14.sp))
                                }
                            }
                            else -> {
                                // Any other type is free text, with its placeholder falling back
                                // to the label.
                                CapsuleInput(label, value,
                                    placeholder = f.placeholder ?: f.label, onChange = { values[f.id] = it })
                            }
                        }
                    }
                }
            }
        }

        // Line items, not in zone mode
        if (!isZone && lines.isNotEmpty()) {
            // Line edits go back through onLinesChange; no products are offered here.
            SheetSection("LINE ITEMS") {
                LineItemTable(lines = lines.toMutableList(), products = emptyList(), onChange = onLinesChange,
                    onAddLine = {}, onPickProduct = {})
                Spacer(Modifier.height(10.dp))
            }
        }
    }

    // Record picker sheet
    if (showRecordPicker) {
        // Persons only, without creation. The select joins each contact's company through that
        // foreign key so autofill can read it.
        CRecordPickerSheet(
            kind = CRecordKind.Person,
            allowCreate = false,
            select = "*, companies!contacts_company_id_fkey(*)",
            onDismiss = { showRecordPicker = false }
        ) { r ->
            onPickedRecordChange(r)
            // The record is stored before autofill runs, and the picker then closes.
            autofill(r)
            showRecordPicker = false
        }
    }

    // Local val for the smart cast in the lambdas below.
    val field = activeDateField
    if (field != null) {
        // Clearing the date stores "", which reads as unfilled.
        PODateSheet(
            title = field.label,
            value = values[field.id],
            onDismiss = { activeDateField = null },
            onChange = { values[field.id] = it ?: "" }
        )
    }
}

// ── Shared field rendering ──

/** Render a colored rounded-rect overlay positioned over the field's location in the page. */
@Composable
internal fun FieldOverlay(field: TField, value: String, fill: Boolean, scale: Float, onTap: () -> Unit) {
    // Checked only for the exact string "true".
    val isCBChecked = field.type == "checkbox" && value == "true"
    // Empty text or an unchecked checkbox counts as unset. This drives the dashed border and the
    // hint.
    val isUnchanged = value.isEmpty() || (field.type == "checkbox" && value != "true")
    // Color.Black is the fallback passed for the field colour.
    val textColor = cHex(field.color, Color.Black)
    // Any other or absent align starts the text at the left edge.
    val textAlign = when (field.align) { "center" -> TextAlign.Center; "right" -> TextAlign.End; else -> TextAlign.Start }

    // Page coordinates times scale, taken as dp. Example: x = 100 at scale 1.5 gives a 150.dp
    // offset.
    Box(
        modifier = Modifier
            .offset(x = (field.x * scale).dp, y = (field.y * scale).dp)
            .size((field.width * scale).dp, (field.height * scale).dp)
            .clipToBounds()
            .background(if (fill) Color.Transparent else indigo.copy(alpha = 0.08f))
            .drawBehind {
                // border — dashed on unfilled fields in fill mode, solid otherwise
                val bColor = indigo.copy(alpha = if (fill && !isUnchanged) 0f else 0.5f)
                // In fill mode a set field gets alpha 0 and no border, while an unset field gets a
                // 4dp/3dp dashed border. Outside fill mode the border is solid.
                if (bColor.alpha > 0f) {
                    drawRoundRect(
                        color = bColor,
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(3.dp.toPx()),
                        style = Stroke(width = 1.dp.toPx(), pathEffect = if (fill) PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())) else null)
                    )
                }
            }
            .tap { onTap() }
    ) {
        // content
        if (fill) {
            // Checkbox is tested first, so a checkbox value is never drawn as text.
            when {
                field.type == "checkbox" -> {
                    // Icon is 80% of the scaled height, at least 8dp. Example: height 20 at scale
                    // 1 gives 16dp, and height 8 at scale 0.5 gives 8dp.
                    if (isCBChecked) IconView(Icon.check, max(8.0, field.height * scale * 0.8).dp, tint = textColor)
                }
                value.isNotEmpty() -> {
                    // Font size scales with the page but never drops below 4sp. Serif takes
                    // precedence over mono when both are set.
                    Text(field.display(value),
                        modifier = Modifier.fillMaxWidth().padding(2.dp * scale),
                        style = Type.sans(max(4.0, field.fontSize * scale).sp,
                            weight = if (field.bold) FontWeight.Bold else FontWeight.Normal,
                            color = textColor).let { s ->
                            when { field.serif -> s.copy(fontFamily = FontFamily.Serif)
                                   field.mono -> s.copy(fontFamily = FontFamily.Monospace)
                                   else -> s }
                        }.copy(textAlign = textAlign))
                }
            }
            // Placeholder hint (only when empty/unset)
            if (isUnchanged) {
                // Placeholder falls back to the label.
                val hint = field.placeholder ?: field.label
                // Size is 12 times scale, at least 7sp. Example: scale 0.5 gives 7sp.
                Text(hint, modifier = Modifier.padding(2.dp * scale), maxLines = 1,
                    style = Type.sans(max(7f, 10 * scale * 1.2f).sp, color = indigo.copy(alpha = 0.8f)).copy(fontStyle = FontStyle.Italic))
            }
        } else {
            // Outside fill mode the text is 12 times scale, at least 8sp.
            val defaultStyle = Type.sans(max(8f, 12 * scale).sp, color = Color(0xFF312E81))
            Box(Modifier.fillMaxSize().padding(horizontal = 3.dp),
                contentAlignment = if (field.type == "checkbox") Alignment.Center else Alignment.CenterStart) {
                if (field.type == "checkbox") {
                    // Shows check or x, dimmed when unchecked. Its size is 70% of the smaller
                    // scaled side, at least 8dp.
                    IconView(if (value == "true") Icon.check else Icon.x,
                        max(8.0, minOf(field.width, field.height) * scale * 0.7).dp,
                        modifier = Modifier.alpha(if (value == "true") 1f else 0.25f), tint = Color(0xFF312E81))
                } else if (value.isEmpty()) {
                    // An empty value shows the placeholder or label, faded and italic.
                    Text(field.placeholder ?: field.label, modifier = Modifier.alpha(0.6f), maxLines = 1, style = defaultStyle.copy(fontStyle = FontStyle.Italic))
                } else {
                    Text(value, maxLines = 1, style = defaultStyle)
                }
            }
        }
    }
}
