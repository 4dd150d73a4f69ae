/*
 * Renders four report tabs (calls, pipeline, revenue and Google Ads), and each one fetches its
 * JSON through its own InsightLoad holder. The calls, pipeline and revenue tabs turn the response
 * into a list of ReportPanel entries plus chart data and pass them to ReportPanels. The ads tab
 * lays out its own column. Filter, sort and view choices live in remembered Compose state, and
 * several state objects are handed to helper content so those helpers can read and change them.
 * The calls and pipeline tabs load goals after the report so badges can compare figures with
 * targets. Pausing or resuming a campaign goes through reportAdsTabSetStatus, which posts the
 * change, tracks the in-flight campaign id, then invalidates the cache and force-reloads the
 * report.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.data.Db
import company.thetool.everything.features.meetings.ConfirmSheet
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import java.time.Instant
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// --- Calls ---------------------------------------------------------------

@Composable
fun ReportCallsTab(context: ReportContext) {
    // The same InsightLoad survives recomposition, so a reload replaces its contents instead of
    // creating a new holder.
    val load = remember { InsightLoad() }
    val goals = remember { ReportGoals() }
    // The chart mode is the field read from each daily row, and it must also be a key in colors
    // and in every labels map. It starts at "total".
    val chartModeState = remember { mutableStateOf("total") }
    var chartMode by chartModeState // total | connected | meetings | voicemail | no_answer
    // The view mode selects the summary object in the response and its previous-period twin:
    // "people" reads d["people"] and d["prev_people"].
    val viewModeState = remember { mutableStateOf("dials") }
    var viewMode by viewModeState // dials | people | companies
    // Only the state object is used, passed to CallsCardContent, which decides whether the
    // connect-rate line is drawn.
    val showConvRateState = remember { mutableStateOf(false) }
    // Null means all companies. Any other value is added to the query and, as an effect key,
    // restarts the load.
    var companyId by remember { mutableStateOf<String?>(null) }
    // The list and the picking flag are kept as state objects so the selector content can read the
    // list and open the picker.
    val companiesState = remember { mutableStateOf<List<J>>(emptyList()) }
    var companies by companiesState
    val pickingCompanyState = remember { mutableStateOf(false) }
    var pickingCompany by pickingCompanyState
    // Series colors keyed by chart mode; the keys match the daily row fields read by chartPoints.
    val colors = mapOf("total" to InsightPalette.baseline, "connected" to InsightPalette.success,
        "meetings" to InsightPalette.info, "voicemail" to InsightPalette.warning, "no_answer" to InsightPalette.neutral)
    // The "total" series is labelled by what the view counts (Total, People or Companies), while
    // the other modes keep similar names across views.
    val labelsByView = mapOf(
        "dials" to mapOf("total" to "Total", "connected" to "Connected", "meetings" to "Meetings", "voicemail" to "Voicemail", "no_answer" to "No Answer"),
        "people" to mapOf("total" to "People", "connected" to "Connected", "meetings" to "Meeting", "voicemail" to "Voicemail", "no_answer" to "No Answer"),
        "companies" to mapOf("total" to "Companies", "connected" to "Connected", "meetings" to "Meeting", "voicemail" to "Voicemail", "no_answer" to "No Answer")
    )
    // Reruns when the period, scope, refresh tick or chosen company changes; goals.load runs only
    // after the report load call returns.
    LaunchedEffect(context.period, context.scope, context.tick, companyId) {
        // Example: companyId "c1" calls context.query("company_id=c1"), and a null id passes an
        // empty extra string.
        load.load("/api/reports/calls?${context.query(if (companyId == null) "" else "company_id=$companyId")}")
        goals.load(context)
    }
    // Keyed on Unit, so the company list is fetched once per entry into the tab and not on period
    // changes. Any failure leaves an empty list.
    LaunchedEffect(Unit) {
        companies = runCatching {
            // At most 200 companies, ordered by name, which is the set both the picker and
            // selectedCompany search.
            InsightService.rows(
                Db.from("companies").select("id, name, domain, logo_url").order("name").limit(200)
            )
        }.getOrElse { emptyList() }
    }
    // The content lambda only runs with a loaded response d; the second argument is an empty
    // header.
    ReportLoaded(load, {}) { d ->
        val vt = d[viewMode]; val pvt = d["prev_$viewMode"]
        // An unknown view mode gives an empty map, so the volume chart label falls back to
        // "Calls".
        val labels = labelsByView[viewMode] ?: emptyMap()
        // The rate line is named after what is being converted: persons, companies or, for dials,
        // connections.
        val chartLabel = when (viewMode) { "people" -> "Person Conv"; "companies" -> "Company Conv"; else -> "Connect Rate" }
        val dailyArr = d["daily"].array
        // Each point's x is its position in the daily array and its y is the field named by
        // chartMode, for example p["connected"] in connected mode.
        val chartPoints = dailyArr.mapIndexed { i, p -> InsightPoint(i, p["label"].str, p[chartMode].num) }
        // The rate line always reads connect_rate, whatever chart mode is chosen.
        val rateLines = dailyArr.mapIndexed { i, p -> InsightPoint(i, p["label"].str, p["connect_rate"].num) }
        // Null when nothing is chosen or when the chosen id is not among the loaded companies,
        // such as while the list is still loading.
        val selectedCompany = companies.firstOrNull { it["id"].text == companyId }
        val funnel = d["funnel"]
        // Goal badge shown next to the summary figures
        val badge: @Composable (String) -> Unit = { key -> ReportGoalBadge(goals, context, key) }
        // Panel ids must match the keys of callsCharts for a panel to get chart data.
        val callsPanels = listOf(
                ReportPanel("calls:volume") {
                    CallsCardContent(dailyArr, chartPoints, colors, chartLabel, showConvRateState, chartModeState, viewModeState, rateLines, labels, vt, pvt).invoke()
                },
                ReportPanel("calls:funnel") { DialFunnelCardContent(funnel).invoke() },
                ReportPanel("calls:summary") { ReportCallsTabSummary(d, badge)() }
            )
        // Rows without a date carry "" as their date; the value follows the current chart mode
        // just like chartPoints.
        val chartDaily = dailyArr.map { p -> Triple(p["date"].text ?: "", p["label"].str, p[chartMode].num) }
        // Only the volume panel has chart data. With view "people" and mode "meetings" its label
        // is "Meeting".
        val callsCharts = mapOf("calls:volume" to ReportChartData.category(chartDaily, label = labels[chartMode] ?: "Calls"))
        // The selector receives state objects so it can switch the view mode and set
        // pickingCompany to open the picker.
        ReportPanels("calls", callsPanels, callsCharts) { ReportCallsTabSelectorContent(viewModeState, companiesState, pickingCompanyState, selectedCompany)() }
    }
    // Drawn outside ReportLoaded so the picker stays up while the report reloads. Picking sets
    // companyId, which retriggers the load effect.
    if (pickingCompany) ReportCompanyPicker(companies, companyId, { pickingCompany = false }) { companyId = it }
}

private fun reportCallsTabLambda3(state: MutableState<String>): String = state.value

/**
 * Reads go through the state object, so composables reading it recompose after setCallsViewMode
 * writes a new mode.
 */
fun callsViewMode(state: MutableState<String>): String = state.value

/**
 * Writing a new mode makes ReportCallsTab read a different summary object and labels map on its
 * next composition.
 */
fun setCallsViewMode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun reportCallsTabLambda10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun reportCallsTabLambda9(state: MutableState<Boolean>): Boolean = state.value

private fun reportCallsTabLambda12(state: MutableState<String>): String = state.value

fun callCompanies(state: MutableState<List<CallRecord>>): List<CallRecord> = state.value

private fun reportCallsTabLambda18(state: MutableState<Boolean>): Boolean = state.value

/**
 * Setting true on the tab's picking state makes ReportCallsTab show ReportCompanyPicker; the
 * picker's dismiss sets it back to false.
 */
fun setPickingCompany(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The count is formatted by InsightFormat.count under a small label; the optional supplement, such
 * as a goal badge, sits to the right of the number.
 */
@Composable
fun SummaryStat(label: String, value: Double, supplement: (@Composable () -> Unit)? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, style = Type.sans(12.sp, color = Palette.secondary))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                InsightFormat.count(value),
                style = Type.sans(24.sp, weight = FontWeight.SemiBold, color = Palette.ink),
            )
            supplement?.invoke()
        }
    }
}

/**
 * Draws one funnel step: name, count, an optional conversion share from the previous step, and a
 * bar scaled against the largest count.
 */
@Composable
fun CallFunnelStage(
    label: String,
    count: Double,
    maxCount: Double,
    parentCount: Double? = null,
    suffix: String = "",
    success: Boolean = false,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(label, Modifier.weight(1f), style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
            Text(InsightFormat.count(count), style = Type.sans(16.sp, FontWeight.Bold, Palette.ink))
            // Example: count 30 with parentCount 120 gives "25% " plus suffix, and parentCount 0
            // gives "- " plus suffix instead of dividing by zero.
            if (parentCount != null) {
                Text(
                    text = if (parentCount > 0) "${Math.round((count / parentCount) * 100)}% $suffix" else "- $suffix",
                    modifier = Modifier.widthIn(min = 96.dp),
                    style = Type.sans(11.sp, color = Palette.secondary),
                    textAlign = TextAlign.End,
                )
            }
        }
        // Keep a sliver of bar visible for any non-zero count.
        val pct = if (maxCount > 0) maxOf(count / maxCount, if (count > 0) 0.04 else 0.0) else 0.0
        // Example: count 1 of maxCount 100 is raised from 0.01 to 0.04, count 0 stays 0, and
        // maxCount 0 gives 0. Success stages use their own color and a stronger alpha.
        InsightBar(pct, if (success) InsightPalette.chartSuccess else InsightPalette.baseline, alpha = if (success) 0.7 else 0.45)
    }
}

/**
 * A sheet listing companies filtered by the search field. Picking and clearing are handled by
 * ReportCompanyPickerItem and ReportCompanyPickerClear, which both get onPick and onDismiss.
 */
@Composable
private fun ReportCompanyPicker(
    companies: List<J>,
    selected: String?,
    onDismiss: () -> Unit,
    onPick: (String?) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Both the query and the "name domain" text are lowercased, so a query "ab" matches any name
    // or domain containing "ab" in any case.
    val normalized = query.lowercase()
    // An empty query keeps every company.
    val filtered = companies.filter { company ->
        normalized.isEmpty() || "${company.get("name").str} ${company.get("domain").str}".lowercase().contains(normalized)
    }
    StandardSheet(onDismiss = onDismiss) {
        SheetHeader("Company", onDismiss)
        InsightSearchField(
            value = query,
            onValueChange = { query = it },
            placeholder = "Search companies...",
            modifier = Modifier.padding(Metrics.gutter),
        )
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = Metrics.gutter, vertical = 4.dp),
        ) {
            // The clear row only appears while a company is selected, giving a way back to all
            // companies.
            if (selected != null) item { ReportCompanyPickerClear(onPick, onDismiss)(this) }
            // The clear row still shows above this message when nothing matches.
            if (filtered.isEmpty()) {
                item {
                    InsightFlatCard(Modifier.padding(vertical = 8.dp)) {
                        Text(InsightEmpty.NoMatches, style = Type.sans(13.sp, color = Palette.secondary))
                    }
                }
            }
            // Keys come from each company's id, so rows keep their identity as the filter changes.
            // A missing selection is passed as "".
            items(
                filtered.size,
                key = ReportCompanyPickerKey({ it.get("id").str }, filtered),
                contentType = ReportCompanyPickerContentType(ReportCompanyPickerItemDefault, filtered),
            ) { index -> ReportCompanyPickerItem(filtered, onPick, onDismiss, selected.orEmpty())(this, index) }
        }
    }
}

// --- Reports tab ------------------------------------------------------------

@Composable
fun ReportPipelineTab(ctx: ReportContext) {
    // Loads the pipeline report and goals, then shows KPIs, a by-stage chart of open stages and a
    // table of all stages, valued by the stored metric.
    val load = remember { InsightLoad() }
    val goals = remember { ReportGoals() }
    // Read once from prefs key "pipeline-report-metric", defaulting to "arr". "arr" and "mrr" pick
    // those fields, and any other value picks plain amounts.
    var metric by remember { mutableStateOf(EverythingApp.prefs.getString("pipeline-report-metric", "arr") ?: "arr") }
    // Keyed on the whole context, so any change to it reloads the report and then the goals.
    LaunchedEffect(ctx) { load.load("/api/reports/pipeline?" + ctx.query()); goals.load(ctx) }
    // Unlike the other tabs, a "Total value" title is passed as the second argument.
    ReportLoaded(load, { Text("Total value", fontSize = 18.sp, fontWeight = FontWeight.Bold) }) { d ->
        val byStage = d.get("deals_by_stage").array
        val kpis = d.get("kpis")
        // Pipeline = everything except closed deals.
        val openStages = byStage.filter { it.get("stage").text != "closed_won" && it.get("stage").text != "closed_lost" }
        val valSel = metric
        // Example: metric "mrr" reads kpis["pipeline_mrr"], and any value other than "arr" or
        // "mrr" reads "pipeline_value".
        val pipelineVal = kpis.get(when { valSel == "arr" -> "pipeline_arr"; valSel == "mrr" -> "pipeline_mrr"; else -> "pipeline_value" }).num
        val valS = metric
        // Average deal size uses the same metric switch as the pipeline total.
        val avgDeal = kpis.get(when { valS == "arr" -> "avg_deal_arr"; valS == "mrr" -> "avg_deal_mrr"; else -> "avg_deal_size" }).num
        // Floored at 1.0, so an empty stage list or all-zero counts never give a zero divisor to
        // the table bars.
        val maxStageCount = max(byStage.maxOfOrNull { it.get("count").num } ?: 1.0, 1.0)
        // Goal badge shown next to a KPI value, based on the goals loaded for this context.
        val badge: @Composable (Double) -> Unit = { value ->
            val quota = reportGoalAmount(goals, "pipeline-quota", ctx)
            if (quota != null) Text(reportFormatPercent(100.0 * value / quota) + " of goal")
        }
        // Each color list is built from the list it colors (open stages for the chart, all stages
        // for the table), so indexes line up.
        val stageColors = openStages.map { InsightPalette.stage(it.get("color").text) }
        val tableColors = byStage.map { InsightPalette.stage(it.get("color").text) }
        // The KPI row gets the badge, which shows a percentage of the "pipeline-quota" goal and
        // nothing when no quota is set. For example, 50,000 against a 200,000 quota gives 25
        // percent.
        val kpiRow: @Composable () -> Unit = { pipelineKpis(pipelineVal, metric, badge, kpis, avgDeal) }
        // With no open stages the chart panel is passed null content.
        val stageChart: (@Composable () -> Unit)? = if (openStages.isNotEmpty()) {
            { pipelineByStage(metric, openStages, stageColors) }
        } else null
        val tableCard: @Composable () -> Unit = { pipelineTable(byStage, maxStageCount, tableColors, metric) }
        // Picks total_arr, total_mrr or total_amount by the same metric rule as the KPIs.
        fun stageValue(stage: J): Double {
            val s = metric
            return stage.get(when { s == "arr" -> "total_arr"; s == "mrr" -> "total_mrr"; else -> "total_amount" }).num
        }
        val sel = metric
        // One category per open stage (key and label) and two series: value, named by the
        // uppercased metric such as "ARR" and formatted as currency, and the deal count.
        val chartData = mapOf(
            "pipeline:by_stage" to ReportChartData.multi(openStages.map { it.get("stage").str to it.get("label").str }, listOf(
                Triple("value", sel.uppercase(), Pair("currency", openStages.map { stageValue(it) })),
                Triple("count", "Deals", Pair("count", openStages.map { it.get("count").num })),
            )),
        )
        ReportPanels("pipeline", listOf(ReportPanel("pipeline:kpis", kpiRow), ReportPanel("pipeline:by_stage", stageChart), ReportPanel("pipeline:table", tableCard)), chartData)
    }
}

// ── revenue ──────────────────────────────────────────────────────────
// KPIs, health, MRR by product and the recent payments list.

@Composable
fun ReportRevenueTab(ctx: ReportContext) {
    // Loads revenue KPIs, MRR by product and recent payments. The payments list is searched,
    // status-filtered, sorted and then capped.
    val load = androidx.compose.runtime.remember { InsightLoad() }
    val queryState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    var query by queryState
    // "" = all. The status choices are the ones that occur in the payments.
    val statusState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    var status by statusState
    // Recent payments sort: "date" (newest first, the default), "amount" (highest
    // first) or "status". Count is automatic — see `limit` below.
    val sortState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("date") }
    var sort by sortState
    // Keyed on the tick only, and the request carries no period or scope query, so changing those
    // does not reload revenue.
    androidx.compose.runtime.LaunchedEffect(ctx.tick) { load.load("/api/reports/revenue") }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The callout appears whenever a person or team scope is active, since the figures ignore
        // it.
        if (ctx.scopeQuery.isNotEmpty()) InsightCallout(
            "Revenue comes from Stripe subscriptions and payments, which are not attributed to a person or team, so these numbers are always workspace-wide.",
        )
        ReportLoaded(load, {}) { d ->
            val kpis = d["kpis"]
            val mrr = d["mrr_by_product"].array
            val payments = d["recent_payments"].array
            // A query matches a payment when it appears in the lowercased status, the amount's raw
            // string or its currency-formatted form.
            val q = query.trim().lowercase()
            // Matching runs over the whole set: filter and sort first, then cap.
            val matched = payments
                .filter { q.isEmpty() || it["status"].str.lowercase().contains(q) || it["amount"].string.orEmpty().contains(q) || InsightFormat.currency(it["amount"].num).lowercase().contains(q) }
                .filter { status.isEmpty() || it["status"].text == status }
            // Show more results while searching; 10 stays the default for the broad view.
            val limit = if (q.isEmpty()) 10 else 50
            // "amount" puts 120 before 80. "status" sorts ascending, with null statuses first. The
            // default is newest by paid_at, then created_at, with EPOCH sending undated rows last.
            // The cap applies after sorting, so a search with 70 matches shows the top 50.
            val shown = when (sort) {
                "amount" -> matched.sortedByDescending { it["amount"].num }
                "status" -> matched.sortedBy { it["status"].text }
                else -> matched.sortedByDescending { it["paid_at"].date ?: it["created_at"].date ?: Instant.EPOCH }
            }.take(limit)
            // Options come from all payments, not the filtered ones, so a chosen status stays
            // listed; the sorted set also removes duplicates.
            val statuses = payments.mapNotNull { it["status"].text }.toSortedSet().toList()
            val ok = InsightPalette.success
            // The MRR chart and payments panels render nothing when their arrays are empty. The
            // payments panel gets the state objects so it can change query, status and sort.
            val panels = listOf(
                ReportPanel("revenue:kpis")              { revenueKpiGrid(kpis, ok) },
                ReportPanel("revenue:health")            { ReportRevenueKpiGrid(d, kpis, ok)() },
                ReportPanel("revenue:mrr_by_product") { if (mrr.isNotEmpty()) ReportRevenueChartCard(mrr, ok)() },
                ReportPanel("revenue:recent_payments") { if (payments.isNotEmpty()) ReportRevenueTabContent(queryState, statuses, statusState, sortState, shown)() },
            )
            // Only the MRR panel gets chart data. Its categories have no key, just the product
            // name and its MRR as currency.
            ReportPanels("revenue", panels, mapOf(
                "revenue:mrr_by_product" to ReportChartData.category(mrr.map { Triple<String?, String, Double>(null, it["name"].str, it["mrr"].num) }, "currency", "MRR"),
            ))
        }
    }
}

/**
 * Matches exact lowercase status strings. Null, other cases and unknown statuses all fall back to
 * the baseline color.
 */
@Composable
fun paymentColor(s: String?): Color = when (s.orEmpty()) {
    "paid", "succeeded" -> InsightPalette.success
    "pending", "processing" -> InsightPalette.warning
    "failed", "refunded", "canceled" -> InsightPalette.negative
    else -> InsightPalette.baseline
}

@Composable
fun ReportAdsTab(ctx: ReportContext) {
  val nav = LocalNav.current
  // Two holders: report carries the campaign data, and status carries the connection flags that
  // decide whether campaigns can be changed.
  val report = remember { InsightLoad() }
  val status = remember { InsightLoad() }
  val queryState = remember { mutableStateOf("") }
  var query by queryState
  var statusFilter by remember { mutableStateOf("") }
  var termQuery by remember { mutableStateOf("") }
  // A campaign waiting for resume confirmation. A non-null value opens the ConfirmSheet at the end
  // of this function.
  val pendingResumeState = remember { mutableStateOf<J?>(null) }
  var pendingResume by pendingResumeState
  // The id of the campaign whose pause or resume is in flight.
  val applying = remember { mutableStateOf<String?>(null) }
  val scope = rememberCoroutineScope()

  // The since and until strings for the period, used both here and when reloading after a status
  // change.
  val days = ReportPeriod.days(ctx.period)
  // The report may come from cache if under five minutes old. The status load starts after the
  // report load call returns.
  LaunchedEffect(days, ctx.tick) {
    report.load(
      "/api/google-ads/report?since=${days.first}&until=${days.second}",
      maxAgeMs = 5 * 60 * 1000L,
    )
    status.load("/api/google-ads/status")
  }

  val connection = status.json
  // Both flags must be true. Until the status response arrives, connection is null and manage is
  // false, so the Pause and Resume buttons stay hidden.
  val manage =
    connection?.get("writeEnabled")?.bool == true &&
      connection.get("canManageWrite")?.bool == true

  Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
    if (ctx.scopeQuery.isNotEmpty()) {
      InsightCallout("Ads data comes straight from Google and has no per-person or per-team slice, so these numbers are always account-wide.")
    }

    val body = report.json
    // Shows the setup card when the response asks for setup or has no account, using the
    // response's error text when present.
    if (body != null && (body["needsSetup"].bool || body["account"].isNull)) {
      InsightEmptyCard(
        message = body["error"].text ?: "Connect a Google Ads account to see this report.",
        icon = Icon.target,
        caption = "Campaign spend, clicks and the search terms report, next to the people and deals they brought in.",
        action = "Open integrations" to { nav.open("/settings?tab=integrations#google-ads") },
      )
    } else if (body != null) {
      // The currency code may be null, and money is remembered per currency so it is rebuilt only
      // when that code changes.
      val currency = body["account"]["currencyCode"].text
      val totals = body["totals"]
      val money = remember(currency) { { value: Double -> InsightFormat.money(value, currency) } }
      val campaigns = body["campaigns"].array
      val daily = body["daily"].array
      val terms = body["searchTerms"].array

      val campaignQuery = query.trim().lowercase()
      // Filtered by name and status, then highest cost first. campaignCost sums all campaigns, not
      // only visible ones, so shares use the full spend.
      val visibleCampaigns =
        campaigns
          .filter { campaignQuery.isEmpty() || it["campaignName"].str.lowercase().contains(campaignQuery) }
          .filter { statusFilter.isEmpty() || it["status"].text == statusFilter }
          .sortedByDescending { it["costUsd"].num }
      val campaignCost = campaigns.sumOf { it["costUsd"].num }
      // Distinct, sorted statuses from every campaign, so a chosen option stays listed while
      // filtering.
      val statusOptions = campaigns.mapNotNull { it["status"].text }.toSortedSet().toList()
      val termsQuery = termQuery.trim().lowercase()
      // Search runs over every term; without a search only the first 25 are shown.
      val visibleTerms =
        terms
          .filter {
            termsQuery.isEmpty() ||
              it["searchTerm"].str.lowercase().contains(termsQuery) ||
              it["matchedKeyword"].str.lowercase().contains(termsQuery)
          }
          .take(if (termsQuery.isEmpty()) 25 else 100)
      // Each term's cost is shown as a share of the spend across all terms.
      val totalCost = terms.sumOf { it["costUsd"].num }
      // Null when there are no conversions, so the pill shows no per-conversion text. Example: 300
      // spend over 12 conversions gives 25 each.
      val costPerConversion =
        if (totals["conversions"].num > 0.0) totals["costUsd"].num / totals["conversions"].num else null

      FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        InsightStatPill(InsightPalette.info, "Spend", money(totals["costUsd"].num))
        InsightStatPill(Palette.ink, "Clicks", InsightFormat.count(totals["clicks"].num))
        InsightStatPill(InsightPalette.neutral, "Impressions", InsightFormat.count(totals["impressions"].num))
        InsightStatPill(InsightPalette.success, "Conversions", InsightFormat.count(totals["conversions"].num), costPerConversion?.let { "${money(it)} each" })
      }

      // The subtitle is the account name, or the customer id when there is none, followed by " · "
      // and the time zone if one is given.
      InsightChartCard(
        title = "Spend over time",
        subtitle = "${body["account"]["name"].text ?: body["account"]["customerId"].str}${body["account"]["timeZone"].text?.let { " · $it" } ?: ""}",
      ) {
        // Each point's x is its index. A row without a usable date gets an empty label but still
        // plots its cost.
        if (daily.isEmpty()) InsightNone("No activity in this period.")
        else InsightAreaChart(daily.mapIndexed { index, row -> InsightPoint(index, row["date"].text?.let(InsightDate::localDay)?.let(InsightFormat::dayMonth) ?: "", row["costUsd"].num) }, InsightPalette.info, height = 220.dp, valueFormat = money, seriesName = "Spend")
      }

      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        InsightSectionTitle("Campaigns")
        InsightSearchField(query, { query = it }, "Search campaigns...")
        // Options keep the raw status as the value and show it lowercased then capitalized, so
        // "PAUSED" is shown via capitalized("paused").
        ReportFilterMenu("Status", statusFilter, statusOptions.map { it to InsightFormat.capitalized(it.lowercase()) }) { statusFilter = it }
        InsightTable {
          // The row content receives the manage flag, scope, days and state objects, so it can
          // start pause or resume requests and mark the campaign in flight.
          CampaignRowContent(visibleCampaigns, manage, scope, days, report, campaignCost, money, queryState, applying, pendingResumeState)
            .run { invoke() }
        }
      }

      if (terms.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          InsightSectionTitle(
            "Search terms",
            "What people actually typed, and the keyword that let it through",
          )
          InsightSearchField(termQuery, { termQuery = it }, "Search terms and keywords...")
          InsightTable {
            // The no-match message stays inside the table; rows after the first are separated by a
            // rule.
            if (visibleTerms.isEmpty()) InsightNone("No search term matches “$termQuery”.")
            visibleTerms.forEachIndexed { index, term ->
              if (index > 0) InsightRule()
              Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(term["searchTerm"].str, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                Text(term["matchedKeyword"].text ?: "-", style = Type.sans(12.sp, color = Palette.secondary))
                Row {
                  ReportMiniStat("Clicks", InsightFormat.count(term["clicks"].num), modifier = Modifier.weight(1f))
                  // The share is this term's cost over all terms' cost: 30 of 120 shows
                  // share(0.25). It is omitted when total cost is zero.
                  ReportMiniStat("Cost", money(term["costUsd"].num) + if (totalCost > 0.0) "  ${InsightFormat.share(term["costUsd"].num / totalCost)}" else "", modifier = Modifier.weight(1f))
                  ReportMiniStat("Conv.", InsightFormat.count(term["conversions"].num), modifier = Modifier.weight(1f))
                }
              }
            }
            // The footer only shows without a search and only when the 25-row cap actually cut
            // rows.
            if (termQuery.isEmpty() && terms.size > visibleTerms.size) {
              InsightRule(0.dp)
              Text("Showing the top ${visibleTerms.size} of ${terms.size} terms by spend. Search to reach the rest.", modifier = Modifier.padding(12.dp), style = Type.sans(11.sp, color = Palette.tertiary))
            }
          }
        }
      }
    } else if (report.failure != null) EmptyNote("Couldn't load this report", report.failure)
    else {
      // Skeletons show while there is no body and no failure, which covers the first load.
      InsightKpiSkeleton(listOf("Impressions", "Clicks", "Cost", "Conversions"))
      InsightChartSkeleton("Spend per day", 220.dp)
    }
  }

  // Copied to a local so the non-null check holds inside the confirm lambda.
  val resuming = pendingResume
  if (resuming != null) {
    val name = resuming["campaignName"].str
    // Dismissing only clears the pending campaign. Confirming clears it first, then sends the
    // ENABLED request.
    ConfirmSheet(
      title = "Resume “$name”?",
      confirmLabel = "Resume",
      body = "This starts spending again against the campaign's daily budget, which Google can exceed by up to double on any single day while averaging over the month. Pausing it again is immediate.",
      onDismiss = { pendingResume = null },
      onConfirm = {
        pendingResume = null
        reportAdsTabOnEnable(resuming, scope, applying, report, days, pendingResumeState)
      },
    )
  }
}

// ── GOOGLE ADS — pause/resume a campaign ──
//
// Posts the new status, then drops the cached report and reloads it for the selected days.
internal fun reportAdsTabSetStatus(
    scope: CoroutineScope, applying: MutableState<String?>,
    load: InsightLoad, days: Pair<String, String>,
    pendingResume: MutableState<J?>, j: J, next: String,
) {
    // A campaign without an id returns before any state changes.
    val id = j["campaignId"].text ?: return
    // Set before the coroutine starts, so the row can show its in-flight state at once.
    applying.value = id
    scope.launch {
        try {
            // Success runs haptic, a toast ("Resumed" for ENABLED, "Paused" otherwise), cache
            // invalidation, then a forced reload. Any exception thrown before that skips the rest
            // and shows its message or a fallback.
            InsightService.post(
                "/api/google-ads/campaign-status",
                mapOf("campaignId" to id, "status" to next, "campaignName" to j["campaignName"].str),
            )
            Haptic.success()
            Toasts.show(Toast("${if (next == "ENABLED") "Resumed" else "Paused"} ${j["campaignName"].str}", Icon.check))
            InsightCache.invalidate("/api/google-ads/report")
            load.load("/api/google-ads/report?since=${days.first}&until=${days.second}", force = true)
        } catch (e: Exception) { Toasts.error(e.message ?: "Couldn't change that campaign") }
        // Runs after success or a caught exception, clearing the in-flight id and any pending
        // resume.
        applying.value = null; pendingResume.value = null
    }
}

/**
 * Always requests ENABLED; it is only reached from the resume confirmation.
 */
private fun reportAdsTabOnEnable(j: J, scope: CoroutineScope, applying: MutableState<String?>, load: InsightLoad, days: Pair<String, String>, pendingResume: MutableState<J?>) {
    reportAdsTabSetStatus(scope, applying, load, days, pendingResume, j, "ENABLED")
}

// Turns an analytics event name into a readable label; unknown names lose a leading '$' and
// have runs of '_' or '-' replaced by a space.
private fun eventLabel(name: String): String = when (name) {
    "\$autocapture" -> "Click"
    "\$pageview" -> "Page view"
    "\$screen" -> "Screen view"
    else -> name.replace(Regex("^\\$"), "").replace(Regex("[_-]+"), " ")
}
