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
import company.thetool.everything.ui.kit.Haptic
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
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = padding.calculateTopPadding(),
            bottom = padding.calculateBottomPadding() + 48.dp,
        ),
    ) {
        // The title is present in every state.
        item(key = "title") { DealsTitle() }

        // Controls and buckets appear only once data has loaded and holds at least one deal, so
        // they never act on an empty list.
        if (store.data != null && store.deals.isNotEmpty()) {
            item(key = "controls") { DealsControls(store) }
            item(key = "buckets") { DealsBuckets(store) }
        }

        // A failure is shown only while no data exists; once data has loaded, the table keeps
        // rendering even if failure is set.
        if (store.data == null) {
            if (store.failure != null) {
                item(key = "fail") { DealsFailure(store) }
            } else {
                item(key = "skel-buckets") { DealsBucketsSkeleton() }
                pinnedTableSkeleton(
                    scroll = scroll,
                    rowHeight = 36.dp,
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
                    header = true,
                    stickyHeader = false,
                )
            }
        } else if (store.deals.isEmpty()) {
            item(key = "empty") { DealsEmpty(form) }
        } else if (store.sorted.isEmpty()) {
            item(key = "nomatch") { DealsNoMatch() }
        } else {
            pinnedTable(
                items = store.sorted,
                key = { it.id },
                scroll = scroll,
                rowHeight = 36.dp,
                onClick = { nav.open("/deals/" + it.id) },
                onLongClick = {
                    Haptic.medium()
                    actionsFor.value = it
                },
                pinnedHeader = { DealsPinnedHeader() },
                header = { DealsHeader(store) },
                row = { deal -> DealsRow(store, deal) },
            )
        }
    }
}
