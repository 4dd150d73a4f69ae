package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PageTitle
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.rememberPinnedTableScroll

@Composable
fun DealsScreen(href: Href) {
    val nav = localNav.current
    val store = DealsStore
    // The create=1 link opens a new-deal form only on first composition; the remember initializer
    // does not run again, so dismissing it stays dismissed.
    val createState = remember { mutableStateOf<DealFormRequest?>(if (href.param("create") == "1") DealFormRequest.New(null) else null) }
    var createFrom by createState
    var filterOpen by remember { mutableStateOf(false) }
    val actionsState = remember { mutableStateOf<DealRecord?>(null) }
    var actionsFor by actionsState

    // Keyed on Unit, so it loads once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { store.load() }

    val trailing = buildList {
        add(
            PageBarAction(
                "View",
                if (store.view == DealsStore.ViewMode.Table) Icon.list else Icon.grid,
                testTag = "view",
                children = listOf(
                    PageBarAction("List", Icon.list, testTag = "view-list", active = store.view == DealsStore.ViewMode.Table, onClick = { store.chooseView(DealsStore.ViewMode.Table) }),
                    PageBarAction("Board", Icon.grid, testTag = "view-board", active = store.view == DealsStore.ViewMode.Kanban, onClick = { store.chooseView(DealsStore.ViewMode.Kanban) }),
                ),
            )
        )
        // The pipeline picker appears only with two or more pipelines; a pipeline missing from
        // countsByPipeline shows 0.
        if (store.pipelines.size > 1) {
            val nameCounts = store.pipelines.map { pipeline ->
                PageBarAction("${pipeline.name}  ${store.countsByPipeline[pipeline.id] ?: 0}", testTag = "p-${pipeline.id}", active = pipeline.id == store.currentPipelineId, onClick = { store.selectPipeline(pipeline.id) })
            }
            add(PageBarAction("Pipeline", Icon.navDeals, testTag = "pipeline", children = nameCounts))
        }
    }
    // The board is only shown in Kanban mode when there are deals; otherwise the table.
    val isKanban = store.view == DealsStore.ViewMode.Kanban && store.data?.deals?.isNotEmpty() == true
    Page(
        title = "Deals",
        viewMenu = trailing,
        actions = listOf(
            PageBarAction("New deal", Icon.plus, onClick = { Haptic.light(); createFrom = DealFormRequest.New(null) }),
            PageBarAction("Filters", Icon.filter, badge = store.hasFilters, onClick = { filterOpen = true }),
        ),
    ) { padding ->
        if (isKanban) {
            // Only the top and bottom insets are applied; the horizontal padding is not used here.
            Column(Modifier.fillMaxSize().padding(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding())) {
                PageTitle("Deals")
                DealsControls(store, Modifier.padding(bottom = 12.dp))
                // weight(1f) gives the board whatever height the title and controls leave.
                DealsBoard(store, Modifier.weight(1f).padding(bottom = 8.dp), onNew = { s -> createFrom = DealFormRequest.New(s) }, onEdit = { d -> createFrom = DealFormRequest.Edit(d) })
            }
        } else {
            // Remembered inside the table branch, so switching to the board discards the table's
            // scroll position.
            val scroll = rememberPinnedTableScroll()
            PullRefresh(onRefresh = { store.load() }, topInset = padding.calculateTopPadding()) {
                DealsScreenBoxContent(padding, store, scroll, nav, createState, actionsState)
            }
        }
    }
    createFrom?.also { request ->
        DealFormSheet(request, store.currentPipelineId, onDismiss = { createFrom = null }, onSaved = { ok -> store.saved(ok) })
    }
    if (filterOpen) DealsFilterSheet(store, onDismiss = { filterOpen = false })
    // onEdit sets createFrom without clearing actionsFor, so the form and actions sheets can both
    // be set at once.
    actionsFor?.also { deal ->
        DealActionsSheet(store, deal, onDismiss = { actionsFor = null }, onEdit = { createFrom = DealFormRequest.Edit(it) })
    }
}
