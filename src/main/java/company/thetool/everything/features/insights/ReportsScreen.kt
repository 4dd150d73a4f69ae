/*
 * Builds the reports screen around one ReportsModel, which holds the period, scope, tab list and
 * selected tab. The screen, controls, tab strip and tab content all read and write that model. Two
 * boolean states show the sheets for creating a report and for picking a custom range. TabContent
 * sends each tab key to its own composable, and any other key goes to ReportJsonTab. ReportJsonTab
 * loads that report's JSON and, for a saved report, its widgets, then lays them out as KPI grids,
 * notes and widget cards with edit, duplicate and delete actions.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import kotlinx.coroutines.launch

/** Reports: the built-in and saved report tabs over one period and scope. */
@Composable
fun ReportsScreen(initialTab: String?) {
    // One model is remembered for the screen and shared by every child below.
    val model = remember { ReportsModel() }
    val customRange = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }
    // Keyed on initialTab, so a new argument selects again, while a null argument leaves the
    // model's current selection.
    LaunchedEffect(initialTab) { if (initialTab != null) model.select(initialTab) }
    LaunchedEffect(Unit) { model.loadShared() }
    // The sheets are drawn next to the page, and their dismiss callbacks clear the flags that show
    // them.
    if (creating.value) ReportCreateSheet(model) { creating.value = false }
    if (customRange.value) ReportCustomRangeSheet(model) { customRange.value = false }
    InsightPage(title = "Reports", onRefresh = { model.refresh() }) {
        // The whole report content is one lazy item. It gets both flags so that it can open the
        // sheets.
        item(key = "reports") { ReportsScreenItemContent(model, customRange, creating)(this) }
    }
}

/** The period menu (with a custom range) and the scope picker. */
@Composable
fun Controls(model: ReportsModel, onCustomRange: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        GlassMenu(label = { ReportPeriodPickerLabel(model.period, large = false) }) {
            // The preset whose key equals the current period is checked. The custom row is checked
            // whenever the period counts as custom.
            ReportPeriod.ranges.forEach { (key, label) -> item(label, checked = key == model.period) { model.choosePeriod(key) } }
            item("Custom range…", checked = ReportPeriod.isCustom(model.period)) { onCustomRange() }
        }
        // Search is offered only when there are 8 or more scope options.
        InsightPicker(model.scopeOptions, value = model.scope, label = "scope", searchable = model.scopeOptions.size >= 8, onValueChange = { model.scope = it }) {
            InsightMenuLabel(model.scopeLabel, leading = { ControlsMemberAvatar(model) }, filterChip = true)
        }
    }
}

/** The strip of report tabs, ending in the button that starts a new report. */
@Composable
fun TabStrip(model: ReportsModel, onNew: () -> Unit) {
    // Each tab is read as a Pair whose first value is its key. The !! throws if that first value
    // is null.
    val items: List<Any?> = model.tabs
    LazyRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
        contentPadding = PaddingValues(end = 8.dp),
    ) {
        // LazyRow keys must be unique, so two tabs with the same first value, or a tab keyed
        // "new", would clash with each other or with the button item.
        items(
            items.size,
            key = TabStripItemsKey({ (it as Pair<*, *>).first!! }, items),
            contentType = TabStripItemsContentType(TabStripItemsDefaultContentType, items),
        ) { index -> TabStripItemContent(items, model)(this, index) }
        item(key = "new") { TabStripNewButton(onNew)(this) }
    }
}

/** The selected tab's report. */
@Composable
fun TabContent(model: ReportsModel, onCustomRange: () -> Unit) {
    // The context is read once per composition and given to whichever tab is shown.
    val ctx = model.context
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Any key not listed here goes to ReportJsonTab, which serves both built-in reports
        // without a tab of their own and saved reports.
        when (model.tab) {
            "calls" -> ReportCallsTab(ctx)
            "pipeline" -> ReportPipelineTab(ctx)
            "revenue" -> ReportRevenueTab(ctx)
            "ads" -> ReportAdsTab(ctx)
            "team" -> ReportTeamTab(ctx)
            "overview" -> ReportOverviewTab(ctx)
            "outreach" -> ReportOutreachTab(ctx)
            "timing" -> ReportTimingTab(ctx)
            "channels" -> ReportChannelsTab(ctx)
            else -> ReportJsonTab(model.tab, ctx, model)
        }
    }
}

/**
 * A report without a tab of its own: its figures, groups and lists as the server sends them. A saved report's
 * menu deletes it.
 */
@Composable
private fun ReportJsonTab(tab: String, ctx: ReportContext, model: ReportsModel) {
    val load = remember { InsightLoad() }
    val scope = rememberCoroutineScope()
    // A tab not among the built-in keys is treated as a saved report's id. For example, "calls"
    // loads /api/reports/calls?…, while any other id loads /api/reports/custom/{id}?….
    val custom = ReportsModel.builtIn.none { it.first == tab }
    val path = if (!custom) "/api/reports/$tab?${ctx.query()}" else "/api/reports/custom/$tab?${ctx.query()}"
    // The path contains the context query, so a change of period or scope, or a new tick, loads
    // again.
    LaunchedEffect(path, ctx.tick) { load.load(path) }
    val widgets = remember { InsightLoad() }
    val widgetsPath = "/api/reports/custom/$tab/widgets"
    val building = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<J?>(null) }
    // A widget added, changed or removed changes the report's figures too.
    val reload: () -> Unit = { scope.launch { widgets.forceLoad(widgetsPath); load.forceLoad(path) } }
    // Widgets are fetched only for saved reports.
    if (custom) LaunchedEffect(widgetsPath, ctx.tick) { widgets.load(widgetsPath) }
    // The tab is the report id, a null editing value means a new widget, and reload runs after a
    // save.
    if (building.value) ReportWidgetBuilderSheet(tab, editing.value, reload) { building.value = false }
    val header: @Composable () -> Unit = {
        if (custom) GlassMenu(label = { InsightMenuLabel("Report", filterChip = true) }) {
            // Clearing editing first makes the sheet open in new-widget mode.
            item("Add widget", icon = Icon.plus) { editing.value = null; building.value = true }
            item("Delete report", icon = Icon.trash, destructive = true) {
                scope.launch { reportCustomTabDelete("/api/reports/custom/$tab") { model.reportDeleted(tab) } }
            }
        }
    }
    ReportLoaded(load, header) { d ->
        val figures = d.obj.filter { (_, v) -> v.double != null }
        if (figures.isNotEmpty()) {
            InsightGrid(items = figures.map { (k, v) -> @Composable { InsightKpiTile(AdminReports.pretty(k), AdminReports.value(v)) } })
        }
        // Each nested object becomes its own titled grid, but only its numeric children count. An
        // object with no numeric children adds nothing.
        d.obj.filter { (_, v) -> v.obj.isNotEmpty() }.forEach { (k, v) ->
            val kpis = v.obj.filter { (_, x) -> x.double != null }
            if (kpis.isNotEmpty()) {
                InsightSectionTitle(AdminReports.pretty(k))
                InsightGrid(items = kpis.map { (key, x) -> @Composable { InsightKpiTile(AdminReports.pretty(key), AdminReports.value(x)) } })
            }
        }
        d["notes"].array.forEach { InsightNote(it.str) }
        // Widgets are drawn only for a saved report whose widget load succeeded.
        if (custom) widgets.json?.takeIf { widgets.ok }?.array.orEmpty().forEach { w ->
            ReportWidgetCard(w, { editing.value = w; building.value = true }, {
                scope.launch { duplicateWidget(tab, w["viz"].text, w, reload) }
            }) { scope.launch { deleteWidget(tab, w["id"].str, reload) } }
        }
    }
}

/** A saved report's widget: its title (a tap opens its menu: edit, duplicate, delete), chart type, whose, range and metrics. */
@Composable
private fun ReportWidgetCard(widget: J, onEdit: () -> Unit, onDuplicate: () -> Unit, onDelete: () -> Unit) {
    // An unknown viz gives a null definition. The title then falls back to the viz label, and then
    // to "Widget".
    val config = WidgetSpec.Config.from(widget["config"])
    val viz = WidgetSpec.byType[widget["viz"].text]
    InsightCard {
        GlassMenu(label = { InsightMenuLabel(widget["title"].text ?: viz?.label ?: "Widget", fillWidth = true) }) {
            item("Edit widget", icon = Icon.edit) { onEdit() }
            item("Duplicate widget") { onDuplicate() }
            item("Delete widget", icon = Icon.trash, destructive = true) { onDelete() }
        }
        // A text widget shows its text. Other widgets show a summary joined by " · ", where null
        // parts and an empty metric list are dropped: scope "me" with metrics [a, b] gives "… · Me
        // · … · a, b".
        if (widget["viz"].text == "text") InsightNote(config.text.orEmpty())
        else InsightNote(listOfNotNull(viz?.label, config.scopeType.replaceFirstChar(Char::uppercase), ReportPeriod.label(config.range), config.metrics.joinToString(", ").ifEmpty { null }).joinToString(" · "))
    }
}
