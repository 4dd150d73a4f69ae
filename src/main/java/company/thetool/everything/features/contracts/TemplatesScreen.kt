/*
 * Shows the templates home in two tabs, messaging and contracts, from the shared TemplatesStore,
 * and hosts the sheets and confirmation they open. TemplatesScreen loads the store once, reloads
 * it on pull-to-refresh and keeps the open sheet and pending confirmation in state. List builders
 * and row actions only set those states or call the store. The LazyListScope builders lay out
 * search fields, section titles and cards, prefixing each item key per section so rows from
 * different tables never share a key. Every card draws through TemplateRowCard, which dims pending
 * placeholders and adds a skeleton bar.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/** The templates home (/templates): messaging templates, components and snippets, and contract templates. */
@Composable
fun TemplatesScreen() {
    val nav = localNav.current
    // The store is the shared instance, so its data outlives this screen; remember only caches the
    // reference.
    val store = remember { TemplatesStore.shared }
    val openRow = remember { mutableStateOf<String?>(null) }
    // The tab starts as "emails". It also sets where "New template" goes: the messaging editor on
    // emails, the contract editor on any other tab.
    val tab = remember { mutableStateOf("emails") }
    val sheet = remember { mutableStateOf<TemplateSheet?>(null) }
    val confirm = remember { mutableStateOf<CConfirm?>(null) }
    // The Unit key makes this load run once each time the screen enters composition.
    LaunchedEffect(Unit) { loadTemplates(store) }
    Page(
        actions = listOf(PageBarAction(label = "New template", icon = Icon.plus, run = {
            nav.open(if (tab.value == "emails") "/templates/messaging/new" else "/templates/new")
        })),
    ) { padding ->
        PullRefresh(onRefresh = { reloadTemplates(store) }, topInset = padding.calculateTopPadding()) {
            TemplatesContent(padding, nav, store, openRow, tab, sheet, confirm)
        }
    }
    // Each sheet reloads the store in the background after a change, and dismissing it clears the
    // sheet state.
    when (val s = sheet.value) {
        is TemplateSheet.Snippet -> SnippetSheet(s.row, onChange = { store.reloadLater() }) { sheet.value = null }
        is TemplateSheet.Component -> ComponentSheet(s.row, onChange = { store.reloadLater() }, onOpen = nav::open) { sheet.value = null }
        null -> Unit
    }
    // The host shows the pending confirmation, and any dismissal clears it.
    CConfirmHost(confirm.value) { confirm.value = null }
}

/** Reloads the templates in the background. */
fun TemplatesStore.reloadLater() {
    // This runs on the app session's scope rather than a screen's scope, so the reload finishes
    // even after the screen leaves.
    company.thetool.everything.data.AppSession.scope.launch { load() }
}

/** Asks before deleting messaging template [t] (it can be undone for a moment). */
internal fun askDeleteTemplate(store: TemplatesStore, confirm: MutableState<CConfirm?>, t: J) {
    // A template with no name is called "Untitled". Confirming deletes its row from
    // email_templates.
    confirm.value = CConfirm("Delete template?", "\u201c${t["name"].text ?: "Untitled"}\u201d will be deleted.", "Delete") {
        store.delete(t, "email_templates", "Template deleted", "Failed to delete template")
    }
}

/** Asks before deleting a [kind] ("component" or "snippet") row. */
internal fun askDelete(store: TemplatesStore, confirm: MutableState<CConfirm?>, row: J, kind: String) {
    // Any kind other than "component" maps to email_snippets.
    val table = if (kind == "component") "email_components" else "email_snippets"
    confirm.value = CConfirm("Delete $kind?", "\u201c${row["name"].text ?: "Untitled"}\u201d will be deleted.", "Delete") {
        store.delete(row, table, "${CStatus.cap(kind)} deleted", "Failed to delete $kind")
    }
}

@Composable
private fun TemplatesSectionTitle(text: String, action: (@Composable () -> Unit)? = null) {
    // The title takes all spare width, so the optional action sits at the trailing end.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter).padding(top = 18.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), style = Type.sans(13.sp, FontWeight.SemiBold, Palette.secondary))
        action?.invoke()
    }
}

/** The messaging tab: templates, then components, then snippets. */
internal fun LazyListScope.messaging(
    store: TemplatesStore,
    openRow: MutableState<String?>,
    open: (String) -> Unit,
    onSheet: (TemplateSheet) -> Unit,
    askDeleteTemplate: (J) -> Unit,
    askDelete: (J, String) -> Unit,
) {
    // The search text lives in the store, so it survives leaving the screen and filters
    // shownTemplates.
    item { CSearchField(store.templateSearch, { store.templateSearch = it }, "Search templates...", Modifier.padding(horizontal = Metrics.gutter, vertical = 8.dp)) }
    item { TemplatesSectionTitle("Templates") }
    val templates = store.shownTemplates
    // Items are built by index over the current shownTemplates. Keys are "t-" plus the id, or plus
    // the hash code when there is no id.
    items(
        templates.size,
        key = TemplateItemKey({ "t-" + ((it as J)["id"].text ?: it.hashCode()) }, templates),
        contentType = TemplateItemContentType(TemplateItemNullContentType, templates),
    ) { i ->
        val t = templates[i]
        Box(Modifier.padding(horizontal = Metrics.gutter, vertical = 4.dp)) { EmailTemplateItemContent(askDeleteTemplate, t.json, open, store)() }
    }
    item { TemplatesSectionTitle("Components") { OatButton("New", Icon.plus) { onSheet(TemplateSheet.Component(null)) } } }
    // Components use "c-", snippets "s-" and templates "t-", so equal ids from different tables
    // stay distinct keys in one list.
    items(store.shownComponents, key = { "c-" + (it["id"].text ?: it.hashCode()) }) { c ->
        Box(Modifier.padding(horizontal = Metrics.gutter, vertical = 4.dp)) {
            ComponentItemContent(open, c.json, onSheet, store)()
        }
    }
    item { TemplatesSectionTitle("Snippets") { OatButton("New", Icon.plus) { onSheet(TemplateSheet.Snippet(null)) } } }
    items(store.shownSnippets, key = { "s-" + (it["id"].text ?: it.hashCode()) }) { s ->
        Box(Modifier.padding(horizontal = Metrics.gutter, vertical = 4.dp).tap(
            onLongClick = { askDelete(s, "snippet") },
            onClick = { openRow.value = s["id"].text; onSheet(TemplateSheet.Snippet(s)) },
        )) { TemplateRowCard(s["name"].text ?: "Untitled", stripHtml(s["body"].text ?: ""), null, emptyList()) }
    }
}

/** The contracts tab: contract templates and PDF templates. */
internal fun LazyListScope.contracts(store: TemplatesStore, open: (String) -> Unit) {
    item { CSearchField(store.contractSearch, { store.contractSearch = it }, "Search templates...", Modifier.padding(horizontal = Metrics.gutter, vertical = 8.dp)) }
    // Contract templates come first, then PDF templates; the empty note shows only when both lists
    // are empty.
    val rows = store.shownContractTemplates + store.shownPdfTemplates
    if (rows.isEmpty()) item {
        Text("No contract templates yet.", Modifier.fillMaxWidth().padding(28.dp), style = Type.secondary)
    }
    items(rows, key = { "k-" + (it["id"].text ?: it.hashCode()) }) { t ->
        Box(Modifier.padding(horizontal = Metrics.gutter, vertical = 4.dp).tap { t["id"].text?.let { open("/templates/$it") } }) {
            ContractCard(t.json)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TemplateRowCard(title: String, preview: String, meta: String?, tags: List<TemplatesStore.TagInfo>, pending: Boolean = false) {
    val shape = ContinuousShape(16.dp)
    Column(
        Modifier.fillMaxWidth().alpha(if (pending) 0.5f else 1f).clip(shape).background(Palette.card)
            .border(1.dp, Palette.hairline, shape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // An empty title becomes a single space, so the title line keeps its height.
        Text(title.ifEmpty { " " }, maxLines = 1, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
        if (preview.isNotBlank()) Text(preview, maxLines = 2, style = Type.secondary)
        if (tags.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            tags.forEach { CTagChip(it.name, it.color) }
        }
        if (meta != null) Text(meta, style = Type.caption)
        // Pending cards add a skeleton bar at 60% width as a loading cue.
        if (pending) Box(Modifier.fillMaxWidth(0.6f).height(10.dp).clip(ContinuousShape(5.dp)).background(Palette.skeleton))
    }
}

/** A starter messaging template shown while the real ones load. */
data class MailTemplatePreset(val name: String, val subject: String, val body: String) {
    companion object {
        /**
         * These three starters fill the list while the real templates load.
         */
        val SAMPLES = listOf(
            MailTemplatePreset("Intro", "Quick question, {{first_name}}", "I noticed {{company_name}} is growing..."),
            MailTemplatePreset("Follow-up", "Following up", "Just bumping this to the top of your inbox."),
            MailTemplatePreset("Break-up", "Should I close your file?", "I haven't heard back, so I'll assume the timing is off."),
        )
    }
}

/**
 * A messaging template card: [template]'s name, subject and body (or [preset]'s), its [tags]
 * and send count from [metrics]. [pending] draws it faded as a placeholder.
 */
@Composable
fun MailTemplateCard(
    template: J?,
    preset: MailTemplatePreset?,
    tags: List<TemplatesStore.TagInfo>?,
    metrics: J?,
    onClick: (() -> Unit)?,
    onLongClick: (() -> Unit)?,
    onClone: () -> Unit,
    onDelete: () -> Unit,
    pending: Boolean,
) {
    // A saved template's values win over the preset's; with neither, the title is empty.
    val title = template?.get("name")?.text ?: preset?.name ?: ""
    val subject = template?.get("subject")?.text ?: preset?.subject
    val body = stripHtml(template?.get("body")?.text ?: preset?.body ?: "")
    val sent = metrics?.get("sent")?.int
    // With no onClick the card is not tappable, and a pending card ignores taps.
    Box(if (onClick == null) Modifier else Modifier.tap(enabled = !pending, onLongClick = onLongClick, onClick = onClick)) {
        // The preview joins subject and body with " - ". A blank body is left out, so a subject of
        // "Following up" with an empty body shows just "Following up".
        TemplateRowCard(title, listOfNotNull(subject, body.takeIf { it.isNotBlank() }).joinToString(" - "),
            sent?.let { "Sent $it times" }, tags.orEmpty(), pending)
        // A saved template's corner button copies it (onClone).
        if (template != null && !pending) Box(Modifier.align(Alignment.TopEnd).padding(12.dp).tap(onClick = onClone)) {
            IconView(Icon.copy, 16.dp, "Duplicate", Palette.secondary)
        }
    }
}

/** One messaging template row of the list. */
@Composable
fun EmailTemplateRow(template: J, store: TemplatesStore) {
    val id = template["id"].text
    // This row passes no click or long-press handlers and an empty delete, so its only action is
    // the clone button in the corner.
    MailTemplateCard(template, null, store.templateTags[id], store.metrics[id], null, null, { store.cloneTemplate(template) }, {}, false)
}

/** One component row of the list: its name, type and text. */
@Composable
fun ComponentRow(component: J, store: TemplatesStore) {
    val id = component["id"].text
    // The meta line joins the type's label and the usage count with " · ", and is null when both
    // are absent. A count of 1 reads "Used in 1 template", and 3 reads "Used in 3 templates".
    val type = ComponentTypes.all.firstOrNull { it.value == component["type"].text }?.long
    val used = store.componentMetrics[id]?.get("used")?.int
    TemplateRowCard(
        component["name"].text ?: "Untitled",
        stripHtml(component["subject"].text ?: component["body"].text ?: ""),
        listOfNotNull(type, used?.let { "Used in $it template${if (it == 1) "" else "s"}" }).joinToString(" · ").ifEmpty { null },
        emptyList(),
    )
}

/** A contract template's card: title, description and last update; [pending] draws a placeholder. */
@Composable
fun ContractTemplateCard(title: String, description: String?, metadata: J?, pending: Boolean) =
    TemplateRowCard(title, description ?: "", metadata?.let { m -> (m["updated_at"].date ?: m["created_at"].date)?.let { "Updated ${CDate.long(it)}" } },
        emptyList(), pending)

/** Opens messaging template [template] in its editor. */
internal class OpenTemplateAction(private val open: (String) -> Unit, private val template: JsonElement) : () -> Unit {
    override fun invoke() {
        // The template's JSON is wrapped in J to read its id for the edit route.
        open("/templates/messaging/${J(template)["id"].text}/edit")
    }
}

/** Asks to delete messaging template [template]. */
internal class DeleteTemplateAction(private val askDeleteTemplate: (J) -> Unit, private val template: JsonElement) : () -> Unit {
    /**
     * The JSON is wrapped in J on each call before being handed to the delete prompt.
     */
    override fun invoke() = askDeleteTemplate(J(template))
}
