/*
 * Fills the plans screen's scrolling list from the screen's shared state: a title row always comes
 * first, then a search field only while searching, then one of four bodies. A null data value
 * shows a skeleton, the "templates" tab lists templates, an empty plan list shows an empty-state
 * item, and otherwise plans are grouped by status. The query filters both templates and plans by
 * substring. Row clicks and menus are handed to action objects, and the template menu and plan
 * menu each write the chosen item into their own MutableState.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.PageBarSwitcher
import kotlinx.coroutines.CoroutineScope

/**
 * Inhalt des Plans-/Vorlagen-Bildschirms (LazyColumn) im PullRefresh-Bereich.
 */
@Composable
internal fun BoxScope.PlansScreenBoxContent(
    padding: PaddingValues, switcher: PageBarSwitcher, query: String,
    nav: AppNav, scope: CoroutineScope,
    searching: MutableState<Boolean>, search: MutableState<String>,
    tab: MutableState<String>,
    data: MutableState<PlansData?>,
    templateMenu: MutableState<SJ?>, menuFor: MutableState<SJ?>
) {
    // The extra 120.dp below the scaffold's bottom padding leaves room so the last row can scroll
    // clear of anything drawn over the list's bottom edge.
    LazyColumn(Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = padding.calculateTopPadding(),
            bottom = padding.calculateBottomPadding() + 120.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {

        item(key = "title") {
            PlansTitleSection(switcher)
        }

        // Suchfeld nur im Suchmodus.
        if (searching.value) item(key = "search") {
            PlansSearchField(search, tab)
        }

        // The state is read once so every branch below works on the same snapshot.
        val snapshot = data.value
        when {
            snapshot == null ->
                item(key = "skel") {
                    skeletonItem()
                }
            // The tab is checked before plans are checked for emptiness, so the templates tab
            // never shows the plans' empty state.
            tab.value == "templates" -> {
                val templates = snapshot.templates.filter {
                    query.isEmpty() || it.get("name").str.lowercase().contains(query)
                }
                // The empty-state row only adds to the list; the items call below still runs but
                // draws no rows for an empty list.
                if (templates.isEmpty()) {
                    item(key = "notemp") {
                        noTemplatesItem()
                    }
                }
                // Lazy list keys must be unique, so template ids must not repeat.
                items(items = templates, key = { it.get("id").str }) { t ->
                    val tid = t.get("id").str
                    GrowthListRow(
                        modifier = Modifier.padding(horizontal = Metrics.gutter),
                        onClick = remember(nav, tid) {
                            // Keyed on nav and the id, the action object is built again only when
                            // one of them changes.
                            TemplateOpenAction(nav, tid)
                        },
                        menu = remember(t) { SelectTemplateAction(t, templateMenu) }
                    ) {
                        with(TemplateRowContent(t, snapshot, tid)) { Content() }
                    }
                }
            }
            // This checks the unfiltered list, so a query that matches no plan shows no rows and
            // no empty-state message.
            snapshot.plans.isEmpty() -> item(key = "empty") {
                with(EmptyPlansItem(scope, nav)) { Content() }
            }
            else -> {
                // For example, the query "acme" matches a plan titled "Q3 Rollout" for "ACME
                // GmbH", because "q3 rollout acme gmbh" contains it.
                val plans = snapshot.plans.filter {
                    query.isEmpty() || (it.get("title").str + " " +
                            it.get("customer_company_name").str).lowercase().contains(query)
                }
                // Groups appear in the order of PlanStatuses.all, and a plan whose status is not
                // listed there appears in no group.
                PlanStatuses.all.forEach { (status, label) ->
                    val group = plans.filter { it.get("status").text == status }
                    if (group.isNotEmpty()) {
                        item(key = "h-$status") {
                            PlanStatusGroupItem(status, label, group)
                        }
                        // Plan ids serve as keys across all groups, so each plan id must be
                        // unique.
                        items(items = group, key = { it.get("id").str }) { p ->
                            val company = snapshot.company(p)
                            // A plan without an entry counts as 0 done and 0 total; the pair is
                            // (done, total), as loadPlans builds it, and the row takes total first.
                            val (done, total) = snapshot.taskCounts[p.get("id").str]
                                ?: (0 to 0)
                            GrowthListRow(
                                modifier = Modifier.padding(horizontal = Metrics.gutter),
                                onClick = remember(nav, p) { PlanOpenAction(nav, p) },
                                menu = remember(p) {
                                    PlanMenuAction(p, menuFor)
                                }
                            ) {
                                PlanRowContent(p, company, total, done)
                            }
                        }
                    }
                }
            }
        }
    }
}
