/*
 * Shows a bottom sheet where one widget of a saved report is created or edited, then saved.
 * Remembered states hold the title, the chart type (viz), the widget config, a saving flag, the
 * metric definitions and a catalogue of ranges, tags and sequences, which a one-time effect fills
 * from the server. On each recomposition the viz definition, the first metric's definition and a
 * validation message are derived from these states, and viz decides which controls appear. The
 * save button works only while validation passes and no save is running, and it hands every state
 * to saveWidget in a coroutine.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/**
 * A saved report's widget, new ([widget] null) or edited: its title, chart type and query, from the first
 * commit's builder pieces over the metrics goals can track (/api/goals/metrics) and the report periods, tags
 * (/api/tags) and sequences. Saving posts it to /api/reports/custom/{reportId}/widgets (an edit patches it).
 */
@Composable
internal fun ReportWidgetBuilderSheet(reportId: String, widget: J?, onSaved: () -> Unit, onDismiss: () -> Unit) {
    // The save coroutine runs in this scope, which is tied to the sheet's place in composition.
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(widget?.get("title")?.text.orEmpty()) }
    val viz = remember { mutableStateOf(widget?.get("viz")?.text ?: "number") }
    // The config is normalized once, against the viz it starts with. An existing widget's config
    // is parsed from its "config" node, and a new widget starts from a default Config.
    val config = remember { mutableStateOf(WidgetSpec.normalize(widget?.let { WidgetSpec.Config.from(it["config"]) } ?: WidgetSpec.Config(), viz.value)) }
    val saving = remember { mutableStateOf(false) }
    val metricDefs = remember { mutableStateOf<List<J>>(emptyList()) }
    // The catalogue starts with only the ranges, so the range menu works before the fetch ends.
    // Tags and sequences are absent until then, which keeps their menus hidden.
    val cat = remember { mutableStateOf(J.of(mapOf("ranges" to ReportPeriod.ranges.map { (k, l) -> mapOf("value" to k, "label" to l) }))) }
    // Runs once when the sheet enters composition, making the three requests one after another,
    // and replaces the whole catalogue at the end.
    LaunchedEffect(Unit) {
        metricDefs.value = loadGoalsMetrics()?.array.orEmpty()
        // A failing tag request gives an empty list instead of throwing, so the sequences still
        // load.
        val tags = runCatching { InsightService.json("/api/tags")["tags"].array }.getOrDefault(emptyList())
        val sequences = fetchSequences()?.array.orEmpty()
        cat.value = J.of(mapOf(
            "ranges" to ReportPeriod.ranges.map { (k, l) -> mapOf("value" to k, "label" to l) },
            "tags" to tags.map { mapOf("id" to it["id"].text, "name" to it["name"].text) },
            "sequences" to sequences.map { mapOf("id" to it["id"].text, "name" to it["name"].text) },
        ))
    }
    // A viz key with no definition falls back to the "line" definition.
    val def = WidgetSpec.byType[viz.value] ?: WidgetSpec.byType.getValue("line")
    val chosen = config.value.metrics
    // The first chosen metric's definition, or null when no metric is chosen or none matches. The
    // breakdown menu uses it.
    val primary = chosen.firstOrNull()?.let { reportWidgetMetricDef(metricDefs.value, it) }
    val problem = WidgetSpec.validate(viz.value, config.value)
    // The same validation message that is shown below also disables the button, and the saving
    // flag blocks a second tap while a save runs.
    val ready = problem == null && !saving.value
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = Metrics.gutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(if (widget == null) "New widget" else "Edit widget", style = Type.sans(18.sp, FontWeight.SemiBold, Palette.ink))
            titleField(title)()
            // Changing the type also passes both states to normalizeBuilder, so the config is
            // adjusted to the new viz.
            BuilderMenu(WidgetSpec.viz.map { Triple(it.type, it.label, true) }, viz.value) { viz.value = it; normalizeBuilder(config, viz) }
            if (viz.value == "text") {
                textField(config)()
            } else {
                // Adding is allowed only for a viz that takes several metrics and has fewer than
                // MAX_METRICS chosen. The list still shows its picker whenever nothing is chosen.
                ReportWidgetMetricList(chosen, def.multiMetric && chosen.size < WidgetSpec.MAX_METRICS, metricDefs.value, def, config, viz)()
                ReportWidgetBuilderBreakdownMenu(def, primary, config, viz)()
                RangeMenuContent(cat.value, config, viz)
                // The bucket menu appears only when the breakdown is "time".
                if (config.value.breakdown == "time") BucketMenuContent(config)
                ReportWidgetBuilderScopeMenu(listOf(Triple("workspace", "Workspace", true), Triple("me", "Me", true)), config)
                if (cat.value["tags"].array.isNotEmpty()) tagMenu(cat.value, config)()
                if (cat.value["sequences"].array.isNotEmpty()) sequenceMenu(cat.value, config)()
                if (viz.value == "progress") ReportWidgetBuilderTarget(config)
                if (viz.value == "leaderboard") ReportWidgetBuilderLimit(config)
            }
            problem?.let { Text(it, style = Type.sans(12.sp, color = Palette.secondary)) }
            Text(
                if (saving.value) "Saving…" else if (widget == null) "Add widget" else "Save widget",
                textAlign = TextAlign.Center,
                style = Type.sans(15.sp, FontWeight.SemiBold, if (ready) Palette.paper else Palette.secondary),
                modifier = Modifier.fillMaxWidth().clip(capsule).background(if (ready) Palette.ink else Palette.hairline)
                    .tap(enabled = ready) {
                        // The flag is set before the launch, so the button is disabled on the next
                        // recomposition. The flag itself is passed to saveWidget.
                        saving.value = true
                        val path = "/api/reports/custom/$reportId/widgets"
                        // Both path arguments are this report's widgets collection path.
                        scope.launch { saveWidget(widget, path, path, onSaved, onDismiss, title, viz, config, saving) }
                    }
                    .padding(vertical = 12.dp),
            )
        }
    }
}
