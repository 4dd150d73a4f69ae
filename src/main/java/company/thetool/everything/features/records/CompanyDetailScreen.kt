/*
 * Shows a company record as one scrolling page driven by a RecordDetailModel built for the given
 * id. Separate effects keyed on the id load the record, the target-list row and the last
 * enrichment snapshot, start live updates, and follow a redirect id to another company's path. The
 * Page bar offers Edit, Undo enrichment (only while a snapshot exists) and Delete. The LazyColumn
 * below it shows the header, tab bar, selected tab and, on the overview, the tech stack. Sheets
 * and confirms hang off boolean states and are drawn after the Page. CompanyTitle and CompanyInfo
 * supply the header's title and the overview's editable details.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Loading
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** A company's page: its header, then its tabs (overview with its details, each editable in place, people, tasks, documents, payments, tickets); delete from the bar. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CompanyDetailScreen(id: String) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // There is one RecordDetailModel per company id. A new id builds a fresh model, while
    // recomposing for the same id keeps the loaded record and lists.
    val model = remember(id) { RecordDetailModel(RecordEntity.Company, id) }
    var showDelete by remember { mutableStateOf(false) }
    var showEdit by remember { mutableStateOf(false) }
    val showTask = remember { mutableStateOf(false) }
    // The tab starts from RecordTabMemory under the shared key "company", defaulting to
    // "overview". The effect below writes back every change, so the tab last picked on any company
    // page is the one the next company page opens on.
    val tab = remember { mutableStateOf(RecordTabMemory.get("company", "overview")) }
    LaunchedEffect(tab.value) { RecordTabMemory.set("company", tab.value) }
    // The company's target-list row; the target menu reloads it after a change.
    val target = remember(id) { mutableStateOf<JsonObject?>(null) }
    LaunchedEffect(id) { loadTarget(id, target) }

    // Fetches only when the model has no record yet, so a model that already holds its record is
    // not reloaded.
    LaunchedEffect(id) { if (model.record == null) model.load() }
    // The snapshot the last enrichment kept; while there is one, the bar offers to undo it (the first commit's undoEnrichment).
    val undoable = remember(id) { mutableStateOf<JsonElement?>(null) }
    var showUndo by remember { mutableStateOf(false) }
    LaunchedEffect(id) {
        // A failed request, a reply that isn't an object, a missing "snapshot" key and a JSON null
        // all leave undoable null, and then the bar shows no Undo action.
        undoable.value = (runCatching { RecordsService.get("/api/companies/$id/enrichment-snapshot") }.getOrNull() as? JsonObject)?.get("snapshot")?.takeIf { it !is JsonNull }
    }
    // The listening coroutine runs while this id's page stays composed. Leaving the page or
    // changing the id cancels it.
    LaunchedEffect(id) { model.listenLive() }
    // Keyed on redirectId, so each new redirect id triggers exactly one replaceTop to
    // /companies/<that id>. A null id does nothing.
    LaunchedEffect(model.redirectId) { model.redirectId?.let { nav.replaceTop("/companies/$it") } }

    val record = model.record
    // While the record is null the bar has no actions and no trailing content. Once loaded, it
    // shows Edit, then Undo enrichment only when a snapshot was found, then the danger-styled
    // Delete last.
    Page(
        title = record?.let { text(it, "name") },
        actions = if (record == null) emptyList() else listOf(
            PageBarAction("Edit", icon = Icon.edit) { showEdit = true },
        ) + (if (undoable.value != null) listOf(PageBarAction("Undo enrichment", icon = Icon.undo) { showUndo = true }) else emptyList()) +
            PageBarAction("Delete", icon = Icon.trash, danger = true) { showDelete = true },
        trailing = if (record == null) null else { { CompanyDetailRowContent(model, id, scope, target) } },
    ) { pad ->
        PullRefresh(onRefresh = { model.load() }, topInset = pad.calculateTopPadding()) {
            // Top padding is the page's top inset plus 16dp and bottom padding is its bottom inset
            // plus 48dp, so the first and last items clear the bars.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = Metrics.gutter, end = Metrics.gutter, top = pad.calculateTopPadding() + 16.dp, bottom = pad.calculateBottomPadding() + 48.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (record == null) {
                    // Without a record, a single item keyed "state" shows one case. Missing takes
                    // precedence over a failure message, and with neither the loading skeleton
                    // shows.
                    when {
                        model.missing -> item(key = "state", content = CompanyDetailStateItems.missingNote)
                        model.failure != null -> item(key = "state") {
                            Text(model.failure.orEmpty(), Modifier.fillMaxWidth().padding(32.dp), textAlign = TextAlign.Center, style = Type.secondary)
                        }
                        else -> item(key = "state", content = CompanyDetailStateItems.loadingSkeleton)
                    }
                    // Stops the builder here, so the header, tabs and tech stack are never emitted
                    // before the record exists.
                    return@LazyColumn
                }
                // Fixed item keys let the list keep each item's state across refreshes. The header
                // and the tab content share showTask and tab, so either one can open the task
                // sheet or switch tabs.
                item(key = "header") { with(CompanyHeaderItem(model, record, showTask, tab)) { Content() } }
                item(key = "tabs") { with(CompanyTabBarItem(model, tab)) { Content() } }
                item(key = "tab") { with(CompanyTabContentItem(model, record, tab, showTask)) { Content() } }
                // The tech stack as chips, on the overview; each chip's menu removes that tool, and a tool typed in (a name,
                // or a domain such as stripe.com) is added.
                val stack = record.rows("tech_stack")
                // The tools item exists only while the overview tab is selected. Other tabs drop
                // it from the list entirely.
                if (tab.value == "overview") item(key = "tools") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Tech stack", style = Type.sheetTitle, modifier = Modifier.padding(top = 12.dp))
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            RecordToolChips(stack, scope, model, stack)
                            RecordInlineText(null, "Add tool...", Type.body) { v ->
                                val domain = v.lowercase().takeIf { '.' in it && ' ' !in it }.orEmpty()
                                val name = if (domain.isEmpty()) v else domain.substringBefore('.').replaceFirstChar { it.uppercase() }
                                if (v.isNotBlank()) scope.launch { addTechStackEntry(model, stack, name, domain) }
                            }
                        }
                    }
                }
            }
        }
    }
    // The task sheet's save reloads the model's tasks in this screen's coroutine scope.
    if (showTask.value) RecordCreateTaskSheet("company", id, onDismiss = { showTask.value = false }, onSave = { scope.launch { reloadTasks(model) } })
    if (showEdit) RecordEditAllSheet(model, onDismiss = { showEdit = false })
    // Confirming hands undoEnrichment the id, the model and the same undoable state that gates the
    // bar's Undo action.
    if (showUndo) RecordConfirm("Undo the last enrichment?", confirmText = "Undo enrichment", cancelText = "Keep it", onDismiss = { showUndo = false },
        onConfirm = { scope.launch { undoEnrichment(id, model, undoable) } })
    // The prompt names the company when the record has a name and falls back to "this company"
    // otherwise. Confirming launches deleteRecordAndBack with the nav.
    if (showDelete) RecordConfirm(
        "Delete ${record?.let { text(it, "name") } ?: "this company"}?",
        confirmText = "Delete",
        onDismiss = { showDelete = false },
        onConfirm = { scope.launch { deleteRecordAndBack(model, nav) } },
    )
}

/** The company's logo, name and domain. */
@Composable
internal fun CompanyTitle(record: JsonObject) {
    // The avatar is drawn from name and logo_url at 56dp with square corners. A missing name shows
    // "Unnamed company", and the domain line appears only when the record has a domain.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Avatar(text(record, "name"), text(record, "logo_url"), 56.dp, square = true)
        Column {
            Text(text(record, "name") ?: "Unnamed company", style = Type.pageTitle)
            text(record, "domain")?.let { Text(it, style = Type.secondary) }
        }
    }
}

/** The company's details, each editable in place. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CompanyInfo(model: RecordDetailModel, record: JsonObject, scope: CoroutineScope) {
    // Rows run in a fixed order: industry, headquarters, the overview info card, assignee, partner
    // flag, parent company, keywords, email domains, website and about.
    Column {
        val valueStyle = Type.body
        RecordInfoRow("Industry") { CompanyOverviewIndustryValue(record, valueStyle, scope, model) }
        RecordInfoRow("Headquarters") { CompanyOverviewHeadquartersValue(record, valueStyle, scope, model) }
        CompanyOverviewInfoCard(record, scope, model)
        RecordInfoRow("Assigned to") { AssignedToControl(model, record, scope) }
        // getValue throws if CompanyProperties.labels has no "is_partner" entry, so that label
        // must stay in the map. The switch receives the record's current flag.
        RecordInfoRow(CompanyProperties.labels.getValue("is_partner")) { PartnerSwitch(flag(record, "is_partner"), scope, model) }
        RecordInfoRow("Parent company") { CompanyParentControl(model, scope) }
        // Keywords as chips, each removable; a keyword typed in is added to them.
        val keywords = record["keywords"].asStrings()
        // Also read with getValue, so the "keywords" label must exist in CompanyProperties.labels.
        RecordInfoRow(CompanyProperties.labels.getValue("keywords")) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Whatever list the chips hand back is saved as the whole keywords field.
                RecordKeywordChips(keywords) { scope.launch { model.save("keywords", it) } }
                // A typed keyword is added only when it isn't blank and isn't already in the list
                // by exact, case-sensitive match. The full list is then saved with the new keyword
                // at the end.
                RecordInlineText(null, "Add keyword...", Type.body) { v -> if (v.isNotBlank() && v !in keywords) scope.launch { model.save("keywords", keywords + v) } }
            }
        }
        // The addresses' domains that count as this company's, the first one primary.
        val domains = model.emailDomains.mapNotNull { text(it, "domain") }.joinToString(", ")
        // An empty join shows the placeholder. The typed text goes to saveEmailDomainsAction as
        // is, and only when it differs from the joined string, so retyping "a.com, b.com"
        // unchanged saves nothing.
        RecordInfoRow("Email domains") {
            RecordInlineText(domains.ifEmpty { null }, "Add email domains...", Type.body) { v -> if (v != domains) scope.launch { model.saveEmailDomainsAction(v) } }
        }
        // Website edits the domain field and About edits description. Each placeholder is built
        // from the lowercased label, for example "Add website...".
        listOf("domain" to "Website", "description" to "About").forEach { (key, label) ->
            RecordInfoRow(label) {
                // Unchanged text is not saved, and blank text is saved as null, which clears the
                // field.
                RecordInlineText(text(record, key), "Add ${label.lowercase()}...", Type.body) { value ->
                    if (value != text(record, key)) scope.launch { model.save(key, value.ifBlank { null }) }
                }
            }
        }
    }
}
