/*
 * Four report screens, each holding its own remembered filter and selection state. Each starts its
 * load from a LaunchedEffect keyed on the report context, and for timing and channels also on the
 * one option that changes the server's answer. Each renders the payload inside ReportLoaded.
 * Filtering, sorting and scaling are redone from the loaded JSON on every composition, so toggles
 * that only reshape the view send no request. Overview and Outreach also host a drilldown sheet,
 * which their cards open by setting the shared inspect state.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import java.time.ZoneId
import kotlin.jvm.internal.Ref

// The report tabs that the first commit draws from its own pieces: overview, outreach, timing and channels. Each loads
// /api/reports/<tab> for the period and scope, with the goals that badge its figures.

/** Overview: reach, replies, meetings, deals won, revenue and win rate. */
@Composable
fun ReportOverviewTab(ctx: ReportContext) {
    val load = remember { InsightLoad() }
    val goals = remember { ReportGoals() }
    val inspect = remember { mutableStateOf<ReportDrilldown?>(null) }
    val revenueMetric = remember { mutableStateOf("mrr") }
    // Keyed on ctx alone, so switching revenueMetric reads another entry of the loaded revenue
    // object instead of refetching. A new ctx restarts the effect, calling load.load before
    // goals.load.
    LaunchedEffect(ctx) { load.load("/api/reports/overview?" + ctx.query()); goals.load(ctx) }
    // The empty lambda leaves empty the slot that the Channels tab fills with its revenue pill.
    ReportLoaded(load, {}) { d ->
        val funnel = d["funnel"]
        val kpis = d["kpis"]
        val badge: @Composable (String) -> Unit = { key -> ReportGoalBadge(goals, ctx, key) }
        ReportOverviewContent(
            isPerson = ctx.scope.startsWith("user:"), base = funnel["people_contacted"].num, inspectState = inspect,
            badge = badge, replied = funnel["replied"].num, funnel = funnel,
            revenue = d["revenue"][revenueMetric.value].num, revenueMetricState = revenueMetric, kpis = kpis,
        )()
        // A scope beginning "user:" names the funnel's first stage "Reach"; any other scope names
        // it "Send".
        val isPerson = ctx.scope.startsWith("user:")
        val base = funnel["people_contacted"].num
        // The bars share one scale, the largest of the five stages, so a later stage larger than
        // people contacted still fits. For example, contacted 200, replied 60, meetings 20, deals
        // 12 and won 5 give maxF 200.
        val maxF = listOf(base, funnel["replied"].num, funnel["meetings_booked"].num, funnel["deals_created"].num, funnel["deals_won"].num).max()
        ReportSalesFunnelContent(isPerson, base, maxF, funnel["replied"].num, funnel, inspect, if (isPerson) "Reach" else "Send")()
        d["notes"].array.forEach { InsightNote(it.str) }
    }
    ReportDrilldownSheet(inspect, ctx)
}

/** Outreach: what went out on each channel, then each sequence's performance. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReportOutreachTab(ctx: ReportContext) {
    val nav = LocalNav.current
    val load = remember { InsightLoad() }
    val goals = remember { ReportGoals() }
    val inspect = remember { mutableStateOf<ReportDrilldown?>(null) }
    // These three states are edited by ReportOutreachContent's controls, and each change only
    // refilters the loaded rows.
    val query = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf("name") }
    LaunchedEffect(ctx) { load.load("/api/reports/outreach?" + ctx.query()); goals.load(ctx) }
    ReportLoaded(load, {}) { d ->
        val a = d["activity"]
        val badge: @Composable (String) -> Unit = { key -> ReportOutreachBadge(key, goals, ctx) }
        InsightGrid(
            tiles = listOf<@Composable () -> Unit>(
                { ReportActivityCard(Icon.mail, "Emails Sent", a["emails_sent"].num, headerExtra = { ReportOutreachEmailsSent(badge)() }) },
                { ReportActivityCard(Icon.brandLinkedin, "LinkedIn DMs", a["linkedin_dms_sent"].num, headerExtra = { ReportOutreachLinkedinDmsSent(badge)() }) },
                {
                    ReportActivityCard(
                        Icon.brandLinkedin, "Connection Requests", a["linkedin_connection_requests_sent"].num,
                        headerExtra = { ReportOutreachLinkedinConnectionRequestsSent(badge)() },
                    )
                },
                // The cards are called, not handed on: a class standing for a composable lambda has no
                // composable invoke of its own that the grid could call.
                { ReportOutreachConnectionsAcceptedCard(a, d["rates"], badge, inspect)() },
                { ReportOutreachCallsMadeCard(a, badge, inspect)() },
                { ReportOutreachRepliesReceivedCard(a, inspect)() },
                { ReportOutreachWhatsAppSentCard(a)() },
                { ReportOutreachSmsSentCard(a)() },
            ),
        )
        val sequences = d["sequences"].array
        // Status choices come from the loaded rows; rows without status text add none, and repeats
        // collapse in first-seen order.
        val statuses = sequences.mapNotNull { it["status"].text }.distinct()
        val term = query.value.trim().lowercase()
        // Both filters must pass, and an empty term or status lets every row through. The term is
        // trimmed and lowercased first, so "  Q3 " matches "Q3 Outbound". Sort "name" uses
        // SequenceNameComparator; any other key sorts by that numeric field, largest first.
        val visible = sequences
            .filter { (term.isEmpty() || it["name"].str.lowercase().contains(term)) && (status.value.isEmpty() || it["status"].text == status.value) }
            .let { rows -> if (sort.value == "name") rows.sortedWith(SequenceNameComparator()) else rows.sortedByDescending { it[sort.value].num } }
        ReportOutreachContent(d, visible, query, statuses, status, sort, nav)
    }
    ReportDrilldownSheet(inspect, ctx)
}

/** Timing: when outreach goes out and when it gets answered, by day and half hour. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReportTimingTab(ctx: ReportContext) {
    val load = remember { InsightLoad() }
    val basis = remember { mutableStateOf("recipient") }
    val metric = remember { mutableStateOf("rate") }
    val channel = remember { mutableStateOf("all") }
    val hovered = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Sent as tz with every request, and also given to the chart and the coverage note, whose
    // non-recipient wording names it.
    val viewerTz = ZoneId.systemDefault().id
    // Only ctx and basis refetch; channel, metric and hover just change the view of the loaded
    // payload.
    LaunchedEffect(ctx, basis.value) { load.load("/api/reports/timing?" + ctx.query("basis=${basis.value}&tz=$viewerTz")) }
    val channels = listOf(
        Triple("all", "All channels", Icon.users), Triple("email", "Email", Icon.mail),
        Triple("linkedin", "LinkedIn", Icon.brandLinkedin), Triple("linkedin_connect", "Connections", Icon.brandLinkedin),
    )
    ReportLoaded(load, {}) { d ->
        val ch = d["channels"][channel.value].takeIf { it.exists } ?: d
        val totals = ch["totals"]
        val grid = ch["grid"]
        val linkedIn = channel.value == "linkedin_connect"
        val noun = if (linkedIn) "accept" else "reply"
        val nounTitle = if (linkedIn) "Accept" else "Reply"
        // A missing or non-positive min_sends falls back to 5. Slots with fewer sends are left out
        // of the rate scale below.
        val minSends = d["min_sends"].num.takeIf { it > 0 } ?: 5.0
        // The slot count is read from grid row 0 and used for every day; it is 48 when that row is
        // empty.
        val halfSlots = grid[0].array.size.takeIf { it > 0 } ?: 48
        val cells = (0 until 7).flatMap { grid[it].array }
        // A plain holder, not Compose state, made fresh each time this block runs, and passed to
        // the chart to record the strongest slot while it composes. The busiest tile reads it
        // afterwards, so it has to stay below the chart.
        val peak = Ref.ObjectRef<Triple<Int, Int, Double>>().apply { element = Triple(0, 0, 0.0) }
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ReportTimingChannelsRow(nounTitle, channels, metric, basis, channel)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) { ReportTimingSendsTile(totals) }
                Column(Modifier.weight(1f)) { ReportTimingResponsesTile(nounTitle, totals) }
                Column(Modifier.weight(1f)) { ReportTimingRateTile(nounTitle, totals) }
            }
            // maxSends spans every cell, while maxRate spans only cells with at least minSends
            // sends, so a slot with 1 send and a 100% rate cannot set the colour range. Both are
            // 0.0 when there are no cells.
            ReportTimingChart(
                viewerTz, basis, totals, halfSlots, cells.count { it["sends"].num > 0 }, peak, nounTitle, channels, metric, channel,
                hovered, grid, noun, minSends, Palette.ink.copy(alpha = 0.05f), Palette.accent,
                cells.maxOfOrNull { it["sends"].num } ?: 0.0,
                cells.filter { it["sends"].num >= minSends }.maxOfOrNull { it["rate"].num } ?: 0.0,
                Palette.ink.copy(alpha = 0.2f),
            )
            ReportTimingBusiestTile(peak)
            ReportTimingBestCard(ch, noun, basis, minSends)()
            ReportTimingCoverageNote(ch, totals, d, viewerTz, channel, basis)()
        }
    }
}

/** Channels: revenue and pipeline by source, where deals were lost, and the channel scoreboard. */
@Composable
fun ReportChannelsTab(ctx: ReportContext) {
    val load = remember { InsightLoad() }
    val revenueMetric = remember { mutableStateOf("mrr") }
    val query = remember { mutableStateOf("") }
    val sortKey = remember { mutableStateOf("revenue") }
    // Here the revenue metric is a key, so picking another one refetches with metric= in the
    // query.
    LaunchedEffect(ctx, revenueMetric.value) { load.load("/api/reports/channels?" + ctx.query("metric=${revenueMetric.value}")) }
    // Column keys are also sort keys: "name" sorts alphabetically ignoring case, and any other key
    // sorts by number, largest first.
    val columns = listOf(Col("name", "Channel"), Col("people", "People"), Col("deals", "Deals"), Col("won", "Won"), Col("revenue", "Revenue"))
    // The header slot holds the revenue pill, which writes revenueMetric and so restarts the
    // effect above.
    ReportLoaded(load, { ReportChannelsRevenuePill(revenueMetric)() }) { d ->
        val rows = d["channels"].array
        val term = query.value.trim().lowercase()
        // An empty term keeps every row; the unfiltered rows are still passed on next to visible.
        val visible = rows.filter { term.isEmpty() || it["name"].str.lowercase().contains(term) }
            .let { list -> if (sortKey.value == "name") list.sortedBy { it["name"].str.lowercase() } else list.sortedByDescending { it[sortKey.value].num } }
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            ReportChannelsTabRevenueCard(d["revenue_split"])
            ReportChannelsTabPipelineCard(d["pipeline_trend"])
            InsightCard { ReportChannelsTabLossesChart(d["losses"]) }
            ReportChannelsTabBody(visible, rows, d, columns, query, sortKey)
        }
    }
}
