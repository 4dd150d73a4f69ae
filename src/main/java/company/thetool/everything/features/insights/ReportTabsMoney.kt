package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import company.thetool.everything.data.Db

// --- Calls ---------------------------------------------------------------

@Composable
fun ReportCallsTab(context: ReportContext) {
    val load = remember { InsightLoad() }
    val goals = remember { ReportGoals() }
    var chartMode by remember { mutableStateOf("total") } // total | connected | meetings | voicemail | no_answer
    var viewMode by remember { mutableStateOf("dials") } // dials | people | companies
    var showConvRate by remember { mutableStateOf(false) }
    var companyId by remember { mutableStateOf<String?>(null) }
    var companies by remember { mutableStateOf<List<J>>(emptyList()) }
    var pickingCompany by remember { mutableStateOf(false) }
    val colors = mapOf("total" to InsightPalette.baseline, "connected" to InsightPalette.success,
        "meetings" to InsightPalette.info, "voicemail" to InsightPalette.warning, "no_answer" to InsightPalette.neutral)
    val labelsByView = mapOf(
        "dials" to mapOf("total" to "Total", "connected" to "Connected", "meetings" to "Meetings", "voicemail" to "Voicemail", "no_answer" to "No Answer"),
        "people" to mapOf("total" to "People", "connected" to "Connected", "meetings" to "Meeting", "voicemail" to "Voicemail", "no_answer" to "No Answer"),
        "companies" to mapOf("total" to "Companies", "connected" to "Connected", "meetings" to "Meeting", "voicemail" to "Voicemail", "no_answer" to "No Answer")
    )
    // Reloads whenever the period, scope, refresh tick or chosen company changes. Goals reload
    // with the report, so their badges match the same period.
    LaunchedEffect(context.period, context.scope, context.tick, companyId) {
        // A null companyId adds an empty filter, so the report covers all companies.
        load.load("/api/reports/calls?${context.query(if (companyId == null) "" else "company_id=$companyId")}")
        goals.load(context)
    }
    LaunchedEffect(Unit) {
        // The company list loads once, is capped at 200 rows sorted by name, and falls back to an
        // empty list on failure, leaving the picker empty.
        companies = runCatching {
            InsightService.rows(
                Db.from("companies").select("id, name, domain, logo_url").order("name").limit(200)
            )
        }.getOrElse { emptyList() }
    }
    ReportLoaded(load, {}) { d ->
        val vt = d[viewMode]; val pvt = d["prev_$viewMode"]
        val labels = labelsByView[viewMode] ?: emptyMap()
        val chartLabel = when (viewMode) { "people" -> "Person Conv"; "companies" -> "Company Conv"; else -> "Connect Rate" }
        val dailyArr = d["daily"].array
        val chartPoints = dailyArr.mapIndexed { i, p -> InsightPoint(i, p["label"].str, p[chartMode].num) }
        val rateLines = dailyArr.mapIndexed { i, p -> InsightPoint(i, p["label"].str, p["connect_rate"].num) }
        // This is null when no company is chosen or the chosen id is not among the 200 loaded
        // rows.
        val selectedCompany = companies.firstOrNull { it["id"].text == companyId }
        val funnel = d["funnel"]
        // Goal badge shown next to the summary figures
        val badge: @Composable (String) -> Unit = { key -> ReportGoalBadge(goals, context, key) }
        val callsPanels = listOf(
                ReportPanel("calls:volume") {
                    ReportVolumePanel(dailyArr, chartPoints, colors, chartLabel, showConvRate, chartMode, viewMode, rateLines, labels, vt, pvt)
                },
                ReportPanel("calls:funnel") { ReportFunnelPanel(funnel) },
                ReportPanel("calls:summary") { ReportSummaryPanel(d, badge) }
            )
        // A point with no date gets an empty string.
        val chartDaily = dailyArr.map { p -> Triple(p["date"].text ?: "", p["label"].str, p[chartMode].num) }
        // Falls back to "Calls" when the chart mode has no label in this view.
        val callsCharts = mapOf("calls:volume" to ReportChartData.category(chartDaily, label = labels[chartMode] ?: "Calls"))
        ReportPanels("calls", callsPanels, callsCharts) { ReportDetailPanel(viewMode, { viewMode = it }, companies, selectedCompany) { pickingCompany = true } }
    }
    if (pickingCompany) ReportCompanyPicker(companies, companyId, { pickingCompany = false }) { companyId = it }
}
