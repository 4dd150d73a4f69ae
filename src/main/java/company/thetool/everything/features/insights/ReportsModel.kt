/*
 * Holds the Compose-observable state behind the reports screen: the selected tab (saved to prefs),
 * the period, the rate mode and scope pickers, and the custom reports, members and teams loaded
 * from the API. loadShared fetches those three lists in parallel and resets the tab if it no
 * longer exists. refresh clears cached endpoints, reloads and bumps a tick so that context
 * changes. reportSaved and reportDeleted edit the list locally and invalidate the custom-report
 * cache.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.EverythingApp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PickerOption
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Shared reports state — drives the saved-report tabs, the period select, the
 *  rate mode + scope (everyone/team/member) pickers, and the refresh tick. */
class ReportsModel {
    /**
     * Restores the last tab from prefs and falls back to "overview" when none is stored.
     */
    var tab by mutableStateOf(EverythingApp.prefs.getString(TAB_KEY, null) ?: "overview")
        private set
    fun select(id: String) {
        tab = id
        EverythingApp.prefs.edit().putString(TAB_KEY, id).apply()
    }

    var period by mutableStateOf("this_month")
    fun choosePeriod(p: String) { Haptic.selection(); period = p }
    var rateMode by mutableStateOf(ReportRateMode.Person)
    var scope by mutableStateOf("all")
    var reports by mutableStateOf<List<J>>(emptyList()); private set
    var members by mutableStateOf<List<ReportMember>>(emptyList()); private set
    var teams by mutableStateOf<List<Pair<String, String>>>(emptyList()); private set
    /**
     * Part of context, so consumers keyed on context recompute after a refresh even when no picker
     * changed.
     */
    private var tick by mutableIntStateOf(0)

    val context get() = ReportContext(period, rateMode, scope, tick)
    val isBuiltIn get() = builtIn.any { it.first == tab }
    /**
     * Built-in tabs come first. Custom reports without an id are dropped, and a missing name shows
     * as "Report".
     */
    val tabs: List<Pair<String, String>> get() =
        builtIn + reports.mapNotNull { r -> r["id"].text?.let { it to (r["name"].text ?: "Report") } }
    /**
     * Option ids use the "team:" and "user:" prefixes that scope stores and scopeLabel matches.
     */
    val scopeOptions: List<PickerOption> get() =
        listOf(PickerOption("all", "Everyone", icon = Icon.users)) +
            teams.map { (id, name) -> PickerOption("team:$id", name, icon = Icon.users, group = "Team") } +
            members.map { m -> PickerOption("user:${m.id}", m.name, imageUrl = m.avatar, withAvatar = true) }
    /**
     * For example, scope "team:7" with teams containing ("7", "Sales") gives "Sales". If that team
     * isn't loaded it gives "Team".
     */
    val scopeLabel: String get() = when {
        scope.startsWith("user:") -> members.firstOrNull { "user:${it.id}" == scope }?.name ?: "Member"
        scope.startsWith("team:") -> teams.firstOrNull { "team:${it.first}" == scope }?.second ?: "Team"
        else -> "Everyone"
    }

    suspend fun loadShared() = coroutineScope {
        val reportsJob = async { CustomReportsLoader() }
        val membersJob = async { runCatching { InsightService.json("/api/workspace/members") }.getOrNull() }
        val teamsJob = async { loadTeams() }
        // A null reports result keeps the previous list. Entries with a builtin_key are excluded.
        reportsJob.await()?.let { root ->
            reports = root["reports"].array.filter { it["builtin_key"].isNull }
        }
        // A failed members request yields an empty list. Members without user_id are skipped, and
        // the name falls back from full_name to email to "Member".
        members = membersJob.await()?.get("members")?.array.orEmpty().mapNotNull { m ->
            val userId = m["user_id"].text ?: return@mapNotNull null
            val profile = m["profile"].one
            ReportMember(userId, profile["full_name"].text ?: profile["email"].text ?: "Member", profile["avatar_url"].text)
        }
        teams = teamsJob.await()?.array.orEmpty().mapNotNull { t -> t["id"].text?.let { it to (t["name"].text ?: "Team") } }
        // Runs after reports is reassigned, so a saved tab that names a removed custom report
        // falls back to overview.
        if (!isBuiltIn && reports.none { it["id"].text == tab }) select("overview")
    }

    suspend fun refresh() {
        InsightCache.invalidate("/api/reports")
        InsightCache.invalidate("/api/google-ads")
        InsightCache.invalidate("/api/goals")
        loadShared()
        // Incremented only after reloading finishes, so context changes once the fresh data is in.
        tick += 1
    }
    fun reportSaved(report: J, select: Boolean) {
        val id = report["id"].text ?: return
        // Replaces an existing report in place, keeping its position, or appends a new one.
        reports = if (reports.any { it["id"].text == id }) reports.map { if (it["id"].text == id) report else it } else reports + report
        if (select) this.select(id)
        InsightCache.invalidate("/api/reports/custom")
    }
    fun reportDeleted(id: String) {
        reports = reports.filter { it["id"].text != id }
        select("overview")
        InsightCache.invalidate("/api/reports/custom")
    }

    companion object {
        private const val TAB_KEY = "page-tab:reports"
        val builtIn = listOf(
            "overview" to "Overview", "goals" to "Goals", "channels" to "Channels", "ads" to "Ads",
            "product" to "Product", "outreach" to "Outreach", "team" to "Team",
            "timing" to "Timing", "calls" to "Calls", "pipeline" to "Pipeline", "revenue" to "Revenue",
        )
    }
}
