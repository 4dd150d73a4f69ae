/*
 * Two detail screens. TemplateDetailScreen looks up the id first in "templates" and then in
 * "contract_templates", remembering which table matched. That choice decides whether Use and Edit
 * fields appear and which table Delete targets. When the row has a file_path, its fields and a
 * signed PDF load so the fields can be drawn read-only on the pages; otherwise the row's text is
 * shown with HTML stripped. ComponentDetailScreen shows one email_components row with its type
 * info and the templates that link it, and offers edit, duplicate and delete actions.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/**
 * /templates/<id>: a PDF template with its fields (Use, Edit fields, Delete), or a contract
 * template's text.
 */
@Composable
fun TemplateDetailScreen(id: String) {
    val nav = localNav.current
    val row = remember { mutableStateOf<J?>(null) }
    val table = remember { mutableStateOf("templates") }
    val missing = remember { mutableStateOf(false) }
    val pdf = remember { mutableStateOf<CPdfDocument?>(null) }
    val fields = remember { mutableStateOf<List<TField>>(emptyList()) }
    val confirm = remember { mutableStateOf<CConfirm?>(null) }
    LaunchedEffect(id) {
        // Returns null both when no row exists and when the query fails, so a failed lookup falls
        // through to the next table.
        suspend fun one(t: String) = runCatching { CAPI.rows(Db.from(t).select("*").eq("id", id).limit(1)).firstOrNull() }.getOrNull()
        // table stays "templates" unless the fallback lookup is the one that matches.
        val t = one("templates") ?: one("contract_templates")?.also { table.value = "contract_templates" }
        if (t == null) { missing.value = true; return@LaunchedEffect }
        row.value = t
        // Without a file_path the effect stops here, so pdf stays null and the text branch draws.
        val path = t["file_path"].text ?: return@LaunchedEffect
        // A failed fields query gives an empty list; the fields are then sorted with
        // TemplateFieldOrderComparator.
        fields.value = runCatching {
            CAPI.rows(Db.from("template_fields").select("*").eq("template_id", id))
        }.getOrDefault(emptyList()).map { TField.of(it) }.sortedWith(TemplateFieldOrderComparator())
        // A PDF that fails to load leaves pdf null, so the screen falls back to the text branch.
        pdf.value = runCatching { CPdfStore.document(CAPI.storageSignedUrl("documents", path)) }.getOrNull()
    }
    // Whether the template counts as a PDF comes from the matched table, not from file_path.
    val isPdf = table.value == "templates"
    val actions = if (row.value == null) emptyList() else listOfNotNull(
        if (isPdf) PageBarAction(label = "Use", icon = Icon.play, run = ContractsUseClick({ nav.open(it) }, id)) else null,
        if (isPdf) PageBarAction(label = "Edit fields", icon = Icon.edit, run = { nav.open("/templates/$id/edit") }) else null,
        PageBarAction(label = "Delete", icon = Icon.trash, destructive = true, run = {
            confirm.value = CConfirm("Delete template?", "\u201c${row.value?.get("title")?.text ?: "Untitled"}\u201d will be deleted.", "Delete") {
                // The matched table is passed along so the delete reaches the table the row came
                // from.
                TemplatesStore.shared.delete(row.value ?: J.Null, table.value, "Template deleted", "Failed to delete template")
                nav.back()
            }
        }),
    )
    // The title comes from "title", then "name", then an empty string.
    Page(title = row.value?.get("title")?.text ?: row.value?.get("name")?.text ?: "", actions = actions) { padding ->
        val t = row.value
        val doc = pdf.value
        when {
            missing.value -> Column(Modifier.padding(top = padding.calculateTopPadding())) { EmptyNote("Template not found") }
            t == null -> CPdfSkeleton()
            doc != null -> Box(Modifier.fillMaxSize().padding(top = padding.calculateTopPadding())) {
                // Pages are zero-based here while field pages are one-based, so page 0 shows
                // fields with page 1. Fields are drawn unfilled with their default values and a
                // no-op callback.
                CPdfPages(doc) { page, scale ->
                    for (f in fields.value.filter { it.page == page + 1 }) FieldOverlay(f, f.defaultValue ?: "", fill = false, scale = scale) {}
                }
            }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = padding.calculateTopPadding() + 8.dp)
                    .padding(horizontal = Metrics.gutter),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                t["description"].text?.let { Text(it, style = Type.secondary) }
                // Uses content, falling back to body, and then to an empty string.
                Text(stripHtml(t["content"].text ?: t["body"].text ?: ""), style = Type.body)
            }
        }
    }
    CConfirmHost(confirm.value) { confirm.value = null }
}

/** /templates/components/<id>: a messaging component, its text and use; Edit opens its sheet. */
@Composable
fun ComponentDetailScreen(id: String) {
    val nav = localNav.current
    val store = remember { TemplatesStore.shared }
    val row = remember { mutableStateOf<J?>(null) }
    val missing = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    val confirm = remember { mutableStateOf<CConfirm?>(null) }
    LaunchedEffect(id, reload.value) {
        // A missing row and a failed query both show "Component not found"; each bump of reload
        // fetches the row again.
        val r = runCatching { CAPI.rows(Db.from("email_components").select("*").eq("id", id).limit(1)).firstOrNull() }.getOrNull()
        if (r == null) missing.value = true else row.value = r
        // Metrics load only when the store has none yet, and a failure is ignored, which leaves
        // the linked count at zero.
        if (store.componentMetrics.isEmpty()) runCatching { store.load() }
    }
    Page(
        title = row.value?.get("name")?.text ?: "",
        actions = if (row.value == null) emptyList() else listOf(
            PageBarAction(label = "Edit", icon = Icon.edit, run = { editing.value = true }),
            PageBarAction(label = "Duplicate", icon = Icon.copy, run = CloneComponentAction(store, row.value!!.json)),
            PageBarAction(label = "Delete", icon = Icon.trash, destructive = true, run = DeleteComponentAction({ c, kind ->
                askDelete(store, confirm, c, kind)
                // Once deleted, the page goes back to the list.
                confirm.value?.let { asked -> confirm.value = CConfirm(asked.title, asked.message, asked.confirmLabel) { asked.action(); nav.back() } }
            }, row.value!!.json)),
        ),
    ) { padding ->
        val c = row.value
        when {
            missing.value -> Column(Modifier.padding(top = padding.calculateTopPadding())) { EmptyNote("Component not found") }
            c == null -> CPdfSkeleton()
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = padding.calculateTopPadding() + 8.dp)
                    .padding(horizontal = Metrics.gutter),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The type's info gives the pill label, its color (falling back to oat) and the
                // help text.
                val info = ComponentTypes.info(c["type"].text ?: "")
                CStatusPill(info.long, cHex(info.color, Palette.oat))
                Text(info.help, style = Type.caption)
                c["subject"].text?.takeIf { it.isNotEmpty() }?.let {
                    CLabel("Subject Line"); Text(it, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                }
                CLabel("Body"); Text(c["body"].text ?: "", style = Type.body)
                // The linked templates come from this id's metrics entry. The label counts them,
                // for example "1 template" or "0 templates".
                val linked = store.componentMetrics[id]?.get("linked_templates")?.array ?: emptyList()
                CLabel("Used in ${linked.size} template${if (linked.size == 1) "" else "s"}")
                linked.forEach { t ->
                    Text(t["name"].text ?: "Template", style = Type.body)
                }
            }
        }
    }
    // A change bumps reload to fetch the row again and asks the store to reload; dismissing the
    // sheet clears editing.
    if (editing.value) row.value?.let { c ->
        ComponentSheet(c, onChange = { reload.value++; store.reloadLater() }, onOpen = nav::open) { editing.value = false }
    }
    // Shows the pending confirmation, if any, and clears it when dismissed.
    CConfirmHost(confirm.value) { confirm.value = null }
}
