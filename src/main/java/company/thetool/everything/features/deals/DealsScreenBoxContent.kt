/*
 * Renders the deals screen's scrolling body from the state of DealsStore. A title always comes
 * first. Then exactly one state is chosen: the failure item, a loading skeleton, an empty note, a
 * no-match note, or the pinned deals table. Tapping a row opens the deal through AppNav, and a
 * long press records the deal in actionsFor.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.PageTitle
import company.thetool.everything.ui.kit.PinnedTableScroll
import company.thetool.everything.ui.kit.SkelCell
import company.thetool.everything.ui.kit.SkelColumn
import company.thetool.everything.ui.kit.pinnedTable
import company.thetool.everything.ui.kit.pinnedTableSkeleton

/**
 * Pull-to-refresh content of the deals screen: title, controls and buckets,
 * followed by the loading, failure, empty or table state.
 */
@Composable
internal fun BoxScope.DealsScreenBoxContent(
    padding: PaddingValues,
    store: DealsStore,
    scroll: PinnedTableScroll,
    nav: AppNav,
    form: MutableState<DealFormRequest?>,
    actionsFor: MutableState<DealRecord?>,
) {
    // Bottom padding is the scaffold inset plus 48 dp, so a 24 dp inset gives 72 dp.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = padding.calculateTopPadding(),
            bottom = padding.calculateBottomPadding() + 48.dp,
        ),
    ) {
        item(key = "title") { PageTitle("Deals") }

        // Controls and buckets need loaded data and at least one deal, so they stay visible in the
        // no-match case, where the user may still change filters.
        if (store.data != null && store.deals.isNotEmpty()) {
            item(key = "controls") { DealsControlsItem(store) }
            item(key = "buckets") { DealBucketsItem(store) }
        }

        // A null data value is checked first, so failure shows only when nothing has loaded; a
        // failure alongside existing data is not shown here.
        if (store.data == null) {
            if (store.failure != null) {
                item(key = "fail") { DealsFailureItem(store) }
            } else {
                item(key = "skel-buckets") { BucketsSkeleton() }
                // The skeleton's 220 dp pin width matches both its Name column and the real table
                // below, so the layout stays in place when loading ends.
                pinnedTableSkeleton(
                    scroll = scroll,
                    pinWidth = 220.dp,
                    columns = listOf(
                        SkelColumn("Name", 220.dp, SkelCell.Bar),
                        SkelColumn("Stage", 150.dp, SkelCell.Pill),
                        SkelColumn("Amount", 130.dp, SkelCell.Short),
                        SkelColumn("MRR", 110.dp, SkelCell.Short),
                        SkelColumn("ARR", 110.dp, SkelCell.Short),
                        SkelColumn("TCV", 120.dp, SkelCell.Short),
                        SkelColumn("Priority", 110.dp, SkelCell.Pill),
                        SkelColumn("Last Activity", 130.dp, SkelCell.Short),
                    ),
                    rows = 8,
                )
            }
        } else if (store.deals.isEmpty()) {
            // Reached only when data has loaded with zero deals; it receives the form state.
            item(key = "empty") { NoDealsItem(form) }
        } else if (store.sorted.isEmpty()) {
            // Deals exist, but the current filters or search leave none in the sorted list.
            item(key = "nomatch") { EmptyNote("No deals match", "Try other filters or a different search.") }
        } else {
            // Rows are keyed by deal id. A tap builds an OpenDealAction and invokes it at once,
            // and a long press fires haptics before setting the selected deal.
            pinnedTable(
                rows = store.sorted,
                key = { it.id },
                scroll = scroll,
                pinWidth = 220.dp,
                rowHeight = 36.dp,
                onTap = { OpenDealAction(nav, it)() },
                onLongPress = {
                    Haptic.medium()
                    setSelectedDeal(actionsFor, it)
                },
                pinHeader = { DealsPinnedHeader() },
                header = { DealsHeader(store) },
                pin = { deal -> DealCell(store, "name", deal) },
                cells = { deal -> DealsRow(store, deal) },
            )
        }
    }
}
