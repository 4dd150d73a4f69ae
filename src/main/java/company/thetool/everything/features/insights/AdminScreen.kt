package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.Type

/** Staff tooling: the internal analytics reports, one tab at a time. */
@Composable
fun AdminScreen() = AdminReportScreen(fixedTab = null)

/** The email operations report. */
@Composable
fun AdminEmailScreen() = AdminReportScreen(fixedTab = "email-ops")

/** The phone operations report. */
@Composable
fun AdminPhoneScreen() = AdminReportScreen(fixedTab = "phone-ops")

/** The members brought in by referrals or by ads ([kind] is "referrals" or "ads"). */
@Composable
fun AdminMembersScreen(kind: String) = AdminReportScreen(fixedTab = kind)

/**
 * The tooling page: with [fixedTab] it shows that report only; otherwise a switcher picks the
 * tab, remembered between visits. Period and product are remembered too.
 */
@Composable
private fun AdminReportScreen(fixedTab: String?) {
    val nav = LocalNav.current
    val tab = remember { mutableStateOf(fixedTab ?: AdminReports.pref("admin-tab", "funnel")) }
    val period = remember { mutableStateOf(AdminReports.pref("admin-period", "this_month")) }
    val product = remember { mutableStateOf(AdminReports.pref("admin-product", "all")) }
    val data = remember { mutableStateOf<JsonNode?>(null) }
    val forbidden = remember { mutableStateOf(false) }
    val isStaff = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val reload = AdminScreenLoadAction(loading, isStaff, tab, period, product, failed, forbidden, data)
    LaunchedEffect(tab.value, period.value, product.value) { reload() }

    val switcher = PageBarSwitcher(
        AdminReports.tabs.filter { fixedTab == null || it.first == fixedTab }
            .map { (id, label) -> PageBarSwitcher.Option(id = id, label = label) },
        tab.value,
        onSelect = { if (fixedTab == null) { tab.value = it; AdminReports.save("admin-tab", it) } },
    )
    Page(title = "Tooling") { padding ->
        PullRefresh({ reload() }, topInset = padding.calculateTopPadding()) {
            AdminScreenContent(padding, switcher, nav, data, forbidden, isStaff, failed, loading, tab)(this)
        }
    }
}

/**
 * Loads the report of the current tab, period and product. A 403 marks the page forbidden (the
 * server says whether the account is staff that still needs to confirm the session); any other
 * failure marks it failed.
 */
internal suspend fun adminScreenLoad(
    loading: MutableState<Boolean>,
    isStaff: MutableState<Boolean>,
    tab: MutableState<String>,
    period: MutableState<String>,
    product: MutableState<String>,
    failed: MutableState<Boolean>,
    forbidden: MutableState<Boolean>,
    data: MutableState<JsonNode?>,
) {
    loading.value = true
    try {
        val r = InsightService.get(AdminReports.path(tab.value, period.value, product.value))
        forbidden.value = r.status == 403
        isStaff.value = r.status == 403 && (r.json["staff"].bool || r.json["mfa_required"].bool)
        failed.value = !r.ok && r.status != 403
        if (r.ok) data.value = r.json
    } catch (_: Api.Failure) {
        failed.value = true
    } finally {
        loading.value = false
    }
}

/** A centred note: a title over a line of text. */
@Composable
internal fun AdminNote(title: String, text: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, style = Type.sans(16.sp, FontWeight.SemiBold, Palette.ink))
        Text(text, textAlign = TextAlign.Center, style = Type.sans(13.sp, color = Palette.secondary))
    }
}

/**
 * Lays out a report: its numeric fields as KPI tiles, then each list as a table whose rows show
 * their fields, and each nested object as a card of its fields.
 */
internal fun adminReport(scope: LazyListScope, tab: String, j: JsonNode) {
    val fields = j.obj
    val figures = fields.filter { (_, v) -> v.double != null }
    val lists = fields.filter { (_, v) -> v.array.isNotEmpty() }
    val groups = fields.filter { (_, v) -> v.obj.isNotEmpty() }
    scope.item("$tab:figures") {
        Column(Modifier.padding(horizontal = Metrics.gutter)) {
            InsightGrid(items = figures.map { (k, v) -> @Composable { InsightKpiTile(AdminReports.pretty(k), AdminReports.value(v)) } })
        }
    }
    groups.forEach { (key, group) ->
        scope.item("$tab:group:$key") {
            Column(Modifier.padding(horizontal = Metrics.gutter)) {
                InsightCard {
                    Text(AdminReports.pretty(key), style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink))
                    group.obj.forEach { (k, v) -> AdminField(AdminReports.pretty(k), AdminReports.value(v)) }
                }
            }
        }
    }
    lists.forEach { (key, node) ->
        val rows = node.array
        scope.item("$tab:list:$key") {
            Column(Modifier.padding(horizontal = Metrics.gutter), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                InsightSectionTitle(AdminReports.pretty(key), "${rows.size} ${if (rows.size == 1) "row" else "rows"}")
                InsightTable {
                    rows.forEachIndexed { i, row ->
                        if (i > 0) InsightRule()
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            if (row.obj.isEmpty()) Text(AdminReports.value(row), style = Type.sans(13.sp, color = Palette.ink))
                            row.obj.forEach { (k, v) -> AdminField(AdminReports.pretty(k), AdminReports.value(v)) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AdminField(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, modifier = Modifier.weight(1f), style = Type.sans(12.sp, color = Palette.secondary))
        Text(value, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink))
    }
}
