/*
 * The Team tab plus two pieces of its body: a trend card whose legend toggles members, and a
 * roster whose rows expand into per-bucket detail. The tab fetches by context and grain, then
 * hands each loaded payload to a remembered ReportTeamTabContent. Both builders return ColumnScope
 * lambdas that read and write the MutableState objects passed to them (shown, expanded, inspect)
 * rather than keeping state of their own. Members are matched across legend, palette, goal badge
 * and expansion by their user_id text.
 */
package company.thetool.everything.features.insights

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

/** The Team tab: each member's outreach over the period, from /api/reports/team. */
@Composable
fun ReportTeamTab(ctx: ReportContext) {
    val load = remember { InsightLoad() }
    val goals = remember { ReportGoals() }
    val grain = remember { mutableStateOf("week") }
    val inspect = remember { mutableStateOf<ReportDrilldown?>(null) }
    // Grain is a key, so switching daily, weekly or monthly refetches; goals reload in the same
    // effect.
    LaunchedEffect(ctx, grain.value) { load.load("/api/reports/team?" + ctx.query("grain=${grain.value}")); goals.load(ctx) }
    // Built once with no keys, so its search, sort and expansion states survive refetches and
    // context changes. The grain menu writes grain, and an empty pick falls back to "week".
    val content = remember {
        ReportTeamTabContent(
            channel = mutableStateOf(""), series = mutableStateOf("__effort__"),
            groupLabels = mapOf("linkedin" to "LinkedIn", "email" to "Email"),
            search = mutableStateOf(""), memberFilter = mutableStateOf(""), sort = mutableStateOf("name"),
            shown = mutableStateOf(null),
            timeframe = {
                ReportFilterMenu("Grain", grain.value, listOf("day" to "Daily", "week" to "Weekly", "month" to "Monthly")) { grain.value = it.ifEmpty { "week" } }
            },
            relationship = mutableStateOf(null), conversation = mutableStateOf(null), expanded = mutableStateOf(null),
            audience = "", inspect = inspect, goals = goals,
        )
    }
    // The drilldown sheet sits outside ReportLoaded, so it opens over the content whenever
    // anything sets inspect.
    ReportLoaded(load, {}) { d -> content(d) }
    ReportDrilldownSheet(inspect, ctx)
}

/** The team trend: one line per shown member, a legend that shows or hides each, and the period's total. */
internal fun ReportTeamTabSeriesCard(
    labels: List<String>,
    chartRows: List<InsightSeries>,
    rows: List<J>,
    pick: List<Int>,
    palette: Map<String, Color>,
    seriesTotal: Double,
    shown: MutableState<Set<String>?>,
): @Composable ColumnScope.() -> Unit = {
    Text(InsightFormat.count(seriesTotal), style = Type.sans(22.sp, FontWeight.SemiBold, Palette.ink))
    if (chartRows.isEmpty()) InsightNone("Pick a member to chart.")
    else InsightMultiAreaChart(labels, chartRows)
    val all = rows.mapNotNull { it["user_id"].text }.toSet()
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Members without a user_id get no legend chip.
        rows.forEach { m ->
            val id = m["user_id"].text ?: return@forEach
            // A null shown means every member is on; otherwise the set lists the members still on.
            val on = shown.value == null || id in shown.value!!
            // The first tap on a null state starts from every id: with members a, b and c, tapping
            // b leaves {a, c}. Turning off the last one leaves an empty set, not null.
            Row(
                Modifier.clip(capsule).background(if (on) Palette.tabActive else Color.Transparent)
                    .tap { shown.value = (shown.value ?: all).let { s -> if (on) s - id else s + id } }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Members missing from palette take InsightPalette.color(0).
                Box(Modifier.size(8.dp).clip(CircleShape).background(palette[id] ?: InsightPalette.color(0)))
                // The number beside the name sums this member's totals at the picked indices; for
                // example, pick [0, 2] with totals [10, 4, 6] shows 16.
                Text(
                    "${m["name"].str} · ${InsightFormat.count(pick.sumOf { m["totals"][it].num })}",
                    style = Type.sans(12.sp, color = if (on) Palette.ink else Palette.secondary),
                )
            }
        }
    }
}

/** The member roster: a row per member with the scoped columns' totals; a tap opens the member's buckets. */
internal fun ReportTeamTabTable(
    sorted: List<J>,
    expanded: MutableState<String?>,
    palette: Map<String, Color>,
    scoped: List<Int>,
    columns: List<J>,
    audience: String,
    inspect: MutableState<ReportDrilldown?>,
    goals: ReportGoals,
    grain: String,
    labels: List<String>,
): @Composable ColumnScope.() -> Unit = {
    sorted.forEachIndexed { i, m ->
        if (i > 0) InsightRule()
        // Every member without a user_id gets the same empty id, so all such rows expand and
        // collapse together.
        val id = m["user_id"].text.orEmpty()
        // Only one id is held, so opening a row closes any other, and tapping the open row
        // collapses it.
        Column(
            Modifier.fillMaxWidth().tap { expanded.value = if (expanded.value == id) null else id }.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(palette[id] ?: InsightPalette.color(0)))
                Text(m["name"].str, modifier = Modifier.weight(1f), style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                // Until goals load, or when no goal has a scope_id equal to this id, the badge is
                // given null.
                InsightGoalBadge(goals.payload?.get("goals")?.array?.firstOrNull { it["scope_id"].text == id })
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Entries of scoped index both columns and each member's totals and values, so all
                // three must stay aligned.
                scoped.forEach { c ->
                    val col = columns[c]
                    // The drilldown carries the column key and the tab's audience, not this
                    // member's id.
                    Column(Modifier.tap { inspect.value = ReportDrilldown(col["key"].str, audience) }) {
                        Text(col["label"].str, style = Type.sans(11.sp, color = Palette.secondary))
                        Text(InsightFormat.count(m["totals"][c].num), style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink))
                    }
                }
            }
            // The buckets in which any of the scoped columns moved.
            val detail = labels.indices.filter { b -> scoped.any { c -> m["values"][b][c].num > 0 } }
            // For example, four buckets with movement only in 1 and 3 give detail [1, 3]; the list
            // is shown only while this row is the expanded one.
            AnimatedVisibility(expanded.value == id) { ReportTeamBucketContent(m, labels, scoped, detail, grain, columns) }
        }
    }
}
