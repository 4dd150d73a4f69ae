/*
 * Three screens for builder templates: a browse list, an editor that assembles a TBDoc in memory
 * and saves it, and a fill screen that turns a saved document into a draft contract PDF. The
 * browse screen shows the editor in its own place while its editing flag is set, and after a save
 * it opens the fill route with the id that TBStore.save returned. Elements are kept in no
 * particular list order; each element carries an order number, and the screens sort by it every
 * time they draw. The fill screen collects values for the document's variables, renders the PDF
 * with TBRenderer and uploads it before opening the contract's prepare route.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.height
import company.thetool.everything.ui.kit.RemoteImage
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.DividerLine
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/**
 * Each pair maps a stored element type to its label. The pairs fill the Add element menu and also
 * label elements already placed; a type missing from the list shows its raw name.
 */
private val elementTypes = listOf(
    "heading" to "Heading", "text" to "Text", "image" to "Image", "divider" to "Divider",
    "spacer" to "Spacer", "signature" to "Signature", "shape" to "Box",
)

/** /templates/builder: the builder's documents; a tap fills one, New writes one. */
@Composable
fun TemplateBuilderBrowseScreen() {
    val nav = localNav.current
    val rows = remember { mutableStateOf<List<J>?>(null) }
    val editing = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Keyed on the editing flag, so the list loads on first composition and again whenever the
    // flag is false. A failure sets failed and stores an empty list, which keeps rows non-null.
    LaunchedEffect(editing.value) {
        if (!editing.value) {
            val r = runCatching { TBStore.list() }
            failed.value = r.isFailure
            rows.value = r.getOrDefault(emptyList())
        }
    }
    // The editor replaces the whole page, and the return skips the Page below; onSaved receives
    // the new row's id.
    if (editing.value) { TemplateBuilderScreen(onSaved = { nav.open("/templates/builder/fill/$it") }); return }
    Page(
        title = "Template builder",
        actions = listOf(PageBarAction(label = "New", icon = Icon.plus, run = { editing.value = true })),
    ) { padding ->
        val list = rows.value
        // The branch order matters: null means still loading, and failed must be checked before
        // isEmpty. A failed load also leaves an empty list, so otherwise it would read as "No
        // templates yet".
        when {
            list == null -> CrwSkeleton(4, Modifier.padding(top = padding.calculateTopPadding()))
            failed.value -> Column(Modifier.padding(top = padding.calculateTopPadding())) { EmptyNote("Couldn't load templates", "Check your connection and try again.") }
            list.isEmpty() -> Column(Modifier.padding(top = padding.calculateTopPadding())) { EmptyNote("No templates yet", "Tap New to build one.") }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = padding) {
                items(list, key = { it["id"].text ?: "" }) { r ->
                    Row(
                        Modifier.fillMaxWidth().tap { nav.open("/templates/builder/fill/${r["id"].text}") }
                            .padding(horizontal = Metrics.gutter, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        IconView(Icon.navTemplates, 16.dp)
                        Column(Modifier.weight(1f)) {
                            Text(r["name"].text ?: "Untitled Template", style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                            // updated_at is parsed as an ISO instant; when it is missing or can't
                            // be parsed, null goes to CDate.long.
                            Text(CDate.long(r["updated_at"].text?.let { runCatching { java.time.Instant.parse(it) }.getOrNull() }), style = Type.caption)
                        }
                        IconView(Icon.play, 13.dp)
                    }
                    DividerLine()
                }
            }
        }
    }
}

/** Writes a builder document: its name and elements in order; Save stores it. */
@Composable
fun TemplateBuilderScreen(onSaved: (String) -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val doc = remember { mutableStateOf(TBDoc()) }
    val focused = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Recomputed on every composition from each element's order, because insertEl only appends to
    // the element list.
    val sorted = doc.value.elements.sortedBy { it.order }
    // An Image element comes from a picked image, uploaded and placed after [imageAfter].
    val context = LocalContext.current
    val imageAfter = remember { mutableStateOf("") }
    val uploading = remember { mutableStateOf(false) }
    // GetContent gives null when the user cancels, and then nothing happens. imageAfter was set
    // before the launch because the result arrives asynchronously, and uploading is toggled
    // through the trailing callback.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadPickedImage(context, uri, imageAfter, sorted, doc, focused) { uploading.value = it } }
    }
    // Replaces the element with the same id in place and keeps whatever order value the element
    // carries.
    fun update(el: TBElement) { doc.value = doc.value.copy(elements = doc.value.elements.map { if (it.id == el.id) el else it }) }
    Page(
        title = "New template",
        actions = listOf(PageBarAction(label = if (saving.value) "Saving..." else "Save", icon = Icon.check, disabled = saving.value, run = {
            saving.value = true
            scope.launch {
                // The id passed is null, so every successful press inserts another row; saving is
                // reset whether the save succeeds or fails.
                try { onSaved(TBStore.save(null, doc.value)) } catch (e: Exception) { CToasts.error(e, "Failed to save template") }
                saving.value = false
            }
        })),
    ) { padding ->
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = padding.calculateTopPadding() + 8.dp, bottom = 40.dp)
                .padding(horizontal = Metrics.gutter),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CLabel("Name")
            CWellField("Untitled Template", value = doc.value.pageName, onValueChange = { doc.value = doc.value.copy(pageName = it) })
            for (el in sorted) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Labels the element through elementTypes, so "shape" shows as "Box".
                        CLabel(elementTypes.firstOrNull { it.first == el.type }?.second ?: el.type, Modifier.weight(1f))
                        IconView(Icon.close, 12.dp, tint = Palette.secondary, modifier = Modifier.tap {
                            // Removal filters by id, so the remaining elements keep their order
                            // values.
                            doc.value = doc.value.copy(elements = doc.value.elements.filterNot { it.id == el.id })
                        })
                    }
                    when {
                        // Text-like elements edit textContent; the hint's {{...}} form is what the
                        // fill screen later extracts as variables.
                        el.isText -> CWellField("Text, {{contact_name}} for a variable", value = el.textContent ?: "", minLines = 2,
                            onValueChange = { update(el.copy(textContent = it)) })
                        // An image element draws only once it has an imageUrl; any other type
                        // falls through to a divider line.
                        el.type == "image" -> el.imageUrl?.let { RemoteImage(it, Modifier.fillMaxWidth().height(120.dp), ContentScale.Fit) }
                        else -> DividerLine()
                    }
                }
            }
            val menu = remember { mutableStateOf(false) }
            GlassMenu(state = menu, trigger = { OatButton(if (uploading.value) "Uploading..." else "Add element", icon = Icon.plus) { menu.value = true } }) {
                elementTypes.forEach { (t, label) ->
                    val after = focused.value ?: sorted.lastOrNull()?.id ?: ""
                    item(label, onClick = {
                        if (t == "image") { imageAfter.value = after; pickImage.launch("image/*") }
                        else insertEl(sorted, doc, focused, TBElement.make(t, 0.0), after)
                    })
                }
            }
        }
    }
}

/** /templates/builder/fill/<id>: the document's variables to fill, then a PDF to prepare for signing. */
@Composable
fun TemplateBuilderFillScreen(id: String) {
    val nav = localNav.current
    val scope = rememberCoroutineScope()
    val doc = remember { mutableStateOf<TBDoc?>(null) }
    val missing = remember { mutableStateOf(false) }
    val values = remember { mutableStateMapOf<String, String>() }
    val title = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val attempt = remember { mutableStateOf(0) }
    // Keyed on id and attempt, so tapping the error state increments attempt and loads again.
    // failed is cleared first, a missing row sets missing, and a found document also prefills the
    // title from its pageName.
    LaunchedEffect(id, attempt.value) {
        failed.value = false
        val r = runCatching { TBStore.get(id) }
        val d = r.getOrNull()
        if (r.isFailure) failed.value = true
        else if (d == null) missing.value = true else { doc.value = d; title.value = d.pageName }
    }
    fun create() {
        // Nothing happens until the document has loaded, and a blank title stops with a toast
        // before any work starts.
        val d = doc.value ?: return
        if (title.value.isBlank()) { CToasts.show("Please enter a document title", true); return }
        creating.value = true
        scope.launch {
            try {
                // The PDF is rendered from a snapshot of the entered values and uploaded as
                // "<trimmed title>.pdf" into "documents" with draft status. The returned row's id
                // becomes the prepare route that replaces this screen.
                val row = uploadFile(
                    CPickedFile(title.value.trim() + ".pdf", TBRenderer.pdf(d, values.toMap()), isPdf = true), "documents",
                    mapOf("title" to title.value.trim(), "description" to "Created from template: ${d.pageName}", "status" to "draft"),
                )
                CToasts.show("Document created! Now add recipients and signing fields.")
                ContractsListStore.shared.reloadLater()
                nav.replaceTop("/contracts/${row["id"].text}/prepare")
            } catch (e: Exception) {
                CToasts.error(e, "Failed to create document")
            } finally {
                // Runs on success and on failure, so the Create action is enabled again either
                // way.
                creating.value = false
            }
        }
    }
    Page(
        title = doc.value?.pageName ?: "",
        actions = if (doc.value == null) emptyList() else listOf(PageBarAction(
            label = if (creating.value) "..." else "Create", icon = Icon.check, disabled = creating.value, run = { create() })),
    ) { padding ->
        val d = doc.value
        // The order is not found, then load error, then loading skeleton.
        if (missing.value) { Column(Modifier.padding(top = padding.calculateTopPadding())) { EmptyNote("Template not found") }; return@Page }
        if (failed.value) { Column(Modifier.padding(top = padding.calculateTopPadding()).tap { attempt.value++ }) { EmptyNote("Couldn't load template", "Tap to try again.") }; return@Page }
        if (d == null) { CPdfSkeleton(); return@Page }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = padding.calculateTopPadding() + 8.dp, bottom = 40.dp)
                .padding(horizontal = Metrics.gutter),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FieldLabel("DOCUMENT TITLE")
            CapsuleInput("Title", title.value) { title.value = it }
            // One input per extracted variable key, each bound to the values map; when there are
            // no keys the section is left out.
            val keys = TBVariables.extract(d.elements)
            if (keys.isNotEmpty()) SheetSection("VARIABLES") {
                for (k in keys) {
                    val info = TBVariables.info(k)
                    CapsuleInput(info.label, values[k] ?: "", placeholder = info.placeholder) { values[k] = it }
                }
            }
            SheetSection("PREVIEW") {
                for (el in d.elements.sortedBy { it.order }) {
                    // Each element is resolved with the current values. Only text elements whose
                    // resolved text is non-empty appear, headings larger, and a signature shows a
                    // caption placeholder; other types show nothing.
                    val text = TBVariables.resolve(el, values.toMap()).textContent
                    if (el.isText && !text.isNullOrEmpty()) Text(text, style = if (el.type == "heading") Type.sans(20.sp, FontWeight.Bold, Palette.ink) else Type.body)
                    else if (el.type == "signature") Text("Signature", style = Type.caption)
                }
            }
        }
    }
}
