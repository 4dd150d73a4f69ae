package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.meetings.ConfirmSheet
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

private val goalScopes = listOf("mine" to "Mine", "team" to "Team", "workspace" to "Workspace", "all" to "All")
private val goalSorts = listOf("name" to "Name", "pct" to "Progress", "pace" to "Pace", "value" to "Value", "target" to "Target")

/** Goals: the attainment of each goal in the chosen scope and period. [tab] picks the scope. */
@Composable
fun GoalsScreen(tab: String?) {
    val model = remember { GoalsModel() }
    LaunchedEffect(tab) { if (tab != null && goalScopes.any { it.first == tab }) model.scopeFilter = tab }
    LaunchedEffect(Unit) { model.loadShared() }
    loadGoals(model)
    val sorted = sortedGoals(model.filtered, model.sort)
    val form = remember { mutableStateOf<GoalFormRequest?>(null) }
    form.value?.let { request -> GoalFormSheet(request, model) { form.value = null } }
    val deleting = remember { mutableStateOf<Pair<String, List<String>>?>(null) }
    val scope = rememberCoroutineScope()
    deleting.value?.let { (prompt, ids) ->
        ConfirmSheet(prompt, null, "Delete", onDismiss = { deleting.value = null }) {
            deleting.value = null
            scope.launch {
                val failed = ids.count { id -> runCatching { InsightService.delete("/api/goals/$id") }.onFailure { if (it is CancellationException) throw it }.isFailure }
                if (failed > 0) Toasts.error("Couldn't delete goal")
                model.load(true)
            }
        }
    }
    val bundle = remember { mutableStateOf<GoalBundleRequest?>(null) }
    bundle.value?.let { request -> GoalBundleSheet(request, model, { bundle.value = null }) { Toasts.show(it) } }
    InsightPage(title = "Goals", onRefresh = { model.load(true) }) {
        item(key = "controls") {
            Column(Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    goalScopes.forEach { (key, label) ->
                        val on = model.scopeFilter == key
                        Text(
                            label,
                            modifier = Modifier.clip(capsule).background(if (on) Palette.tabActive else Color.Transparent)
                                .tap { model.scopeFilter = key }.padding(horizontal = 16.dp, vertical = 8.dp),
                            style = Type.sans(16.sp, if (on) FontWeight.Medium else FontWeight.Normal, if (on) Palette.ink else Palette.ink.copy(alpha = 0.5f)),
                        )
                    }
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    GlassMenu(label = { InsightMenuLabel(GoalsModel.periodLabel(model.period), filterChip = true) }) {
                        GoalsModel.periods.forEach { p -> item(GoalsModel.periodLabel(p), checked = p == model.period) { model.period = p; scope.launch { model.load() } } }
                    }
                    ReportSortMenu(model.sort, goalSorts) { model.sort = it }
                    Text(
                        "New goal",
                        modifier = Modifier.clip(capsule).background(Palette.tabActive).tap { form.value = GoalFormRequest(null) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        style = Type.sans(13.sp, FontWeight.Medium, Palette.ink),
                    )
                    GlassMenu(label = { InsightMenuLabel("Goal bundle", filterChip = true) }) {
                        GoalBundle.specs.forEach { spec -> item(spec.title) { bundle.value = GoalBundleRequest(spec) } }
                    }
                }
                InsightSearchField(model.search, { model.search = it }, "Search goals...")
            }
        }
        when {
            !model.loaded -> item(key = "loading") { Column(Modifier.padding(horizontal = Metrics.gutter)) { InsightKpiSkeleton(List(4) { "" }) } }
            model.failure != null && model.attainments.isEmpty() -> item(key = "failed") { EmptyNote("Couldn't load goals", model.failure) }
            sorted.isEmpty() -> item(key = "empty") {
                Column(Modifier.padding(horizontal = Metrics.gutter)) { InsightEmptyCard("No goals here yet.") }
            }
            else -> items(sorted, key = { it["goal"]["id"].str }) { a ->
                val menu = remember { mutableStateOf(false) }
                Column(Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 14.dp)) {
                    Box {
                        Box(Modifier.tap { menu.value = true }) { GoalCard(a, model) }
                        AnchoredPanel(
                            expanded = menu.value,
                            onDismiss = { menu.value = false },
                            content = goalsRowMenu(menu, { form.value = GoalFormRequest(it) }, a) { deleting.value = it },
                        )
                    }
                }
            }
        }
    }
}

/** The attainments in the chosen order. */
private fun sortedGoals(list: List<J>, sort: String): List<J> = when (sort) {
    "pct" -> list.sortedWith(GoalsByPctDescending())
    "pace" -> list.sortedWith(GoalsByPaceDescending())
    "value" -> list.sortedWith(GoalsByValueDescending())
    "target" -> list.sortedWith(GoalsByTargetDescending())
    else -> list.sortedWith(GoalsByName())
}

/** One goal: name, owner, progress toward the target. */
@Composable
private fun GoalCard(attainment: J, model: GoalsModel) {
    val goal = attainment["goal"]
    val metric = attainment["metric"]
    val unit = metric["unit"].text
    val pct = attainment["pct"].num
    val owner = model.owner(goal)
    InsightCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(goal["name"].text ?: metric["label"].str, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
                Text(
                    "${owner.name} · ${GoalsModel.periodLabel(goal["period"].text ?: model.period)}",
                    style = Type.sans(12.sp, color = Palette.secondary),
                )
            }
            Text("${pct.toInt()}%", style = Type.sans(18.sp, FontWeight.SemiBold, InsightPalette.attain(pct)))
        }
        InsightBar(pct / 100, InsightPalette.attain(pct), height = 8.dp)
        Text(
            "${InsightFormat.metric(attainment["value"].num, unit)} of ${InsightFormat.metric(attainment["target"].num, unit)}",
            style = Type.sans(12.sp, color = Palette.secondary),
        )
    }
}
