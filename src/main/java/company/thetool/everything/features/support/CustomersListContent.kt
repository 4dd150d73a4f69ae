/*
 * Builds the Customers lazy list from CustomersStore state in one of three branches: loaded data,
 * a failure with retry, or loading skeletons. With data it adds a dashboard and an optional search
 * field. It then adds an empty item, a board in Kanban view, or totals plus a paged pinned table.
 * Paging reads the shared visible count, and LoadMoreRow gets the same state; a table tap opens
 * the customer's route and a long press stores the row in menuFor.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import company.thetool.everything.ui.kit.ErrorState
import company.thetool.everything.ui.kit.PageTitle
import company.thetool.everything.ui.kit.PinnedTableScroll
import company.thetool.everything.ui.kit.PinnedTableStyle
import company.thetool.everything.ui.kit.SkelCell
import company.thetool.everything.ui.kit.SkelColumn
import company.thetool.everything.ui.kit.pinnedTable
import company.thetool.everything.ui.kit.pinnedTableSkeleton

// Pull-to-refresh content of the Customers screen: title, dashboard, search and the
// customer board or table, with the failure and loading states.
internal class CustomersListContent(
    private val padding: PaddingValues,
    private val tableScroll: PinnedTableScroll,
    private val nav: AppNav,
    private val store: CustomersStore,
    private val visible: MutableIntState,
    private val menuFor: MutableState<CustomerSummary?>,
) {
    /**
     * Re-read from the store on every access, so each composition uses the order the store holds
     * at that moment.
     */
    private val sorted: List<CustomerSummary> get() = store.sorted
    /**
     * Row limit for the table; the same state object is handed to LoadMoreRow.
     */
    private val shown: Int get() = visible.intValue

    @Composable
    operator fun invoke(scope: BoxScope) {
        with(scope) {
            // Bottom padding is the supplied value plus 48 dp.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    top = padding.calculateTopPadding(),
                    bottom = padding.calculateBottomPadding() + 48.dp,
                ),
            ) {
        // Fixed string keys give each section a stable identity when the branches below switch.
        item(key = "title") {
            PageTitle(title = "Customers")
        }

        // Data takes priority over failure, and loadCustomers leaves old data in place when a
        // reload fails, so the list stays up and the error item shows only while no data has ever
        // loaded.
        if (store.data != null) {
            item(key = "dash") {
                CustomerDashboardView()
            }

            // Tests store.customers rather than the sorted rows, so whether search shows is
            // decided apart from the empty check below.
            if (store.customers.isNotEmpty()) {
                item(key = "search") {
                    with(SearchFieldItem(store)) { invoke() }
                }
            }

            // Read once so the empty check, board, totals and table all use one list.
            val rows = sorted
            if (rows.isEmpty()) {
                item(key = "empty") {
                    with(EmptyCustomersItem(store)) { invoke() }
                }
            } else if (store.view == SupportViewMode.Kanban) {
                item(key = "board") {
                    with(CustomersBoardItem(rows)) { invoke() }
                }
            } else {
                // Totals receive every sorted row, not just the shown page.
                item(key = "totals") {
                    with(CustomerTotalsItem(rows)) { invoke() }
                }

                // take yields at most shown rows, and the whole list when shown is larger than it.
                pinnedTable(
                    rows.take(shown),
                    { it.company.id },
                    tableScroll,
                    200.dp,
                    56.dp,
                    onTap = { nav.open("/customers/${it.company.id}") },
                    onLongPress = { menuFor.value = it },
                    pinHeader = {
                        BasicText(text = "Customer")
                    },
                    header = { customerListColumns.forEach { (title, width) -> PinnedTableStyle.Head(title, width.dp) } },
                    pin = { Row(verticalAlignment = Alignment.CenterVertically) {
                        CustomerMark(it, 26)
                        BasicText(text = it.company.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    } },
                    cells = {
                        CustomerListCell(0) { SubLabel(it.subs) }
                        CustomerListCell(1) { CustomerProducts(it.subs.products) }
                        CustomerListCell(2) { BasicText(text = it.subs.mrr.shortMoney()) }
                        CustomerListCell(3) { BasicText(text = if (it.subs.active > 0) it.subs.users.pretty() else "—") }
                        CustomerListCell(4) { BasicText(text = it.displayedBilling) }
                    },
                )

                // For example, 120 rows with shown at 50 leaves 70 hidden, so the load-more row
                // appears.
                if (rows.size > shown) {
                    item(key = "more") {
                        LoadMoreRow(visible)
                    }
                }
            }
        } else if (store.failure != null) {
            item(key = "fail") {
                // failure is read again inside the item, so the fallback covers it being cleared
                // before this composes.
                ErrorState(message = store.failure ?: "Something went wrong", onRetry = { store.reload() })
            }
        } else {
            item(key = "skelchart") {
                customersSkeleton()
            }

            // Six placeholder rows under a header, shown while neither data nor failure is set.
            pinnedTableSkeleton(
                tableScroll,
                200.dp,
                listOf(
                    SkelColumn("Customer", 200.dp, SkelCell.Bar),
                    SkelColumn("Status", 120.dp, SkelCell.Pill),
                    SkelColumn("Products", 200.dp, SkelCell.Chips),
                    SkelColumn("MRR", 120.dp, SkelCell.Short),
                    SkelColumn("Users", 80.dp, SkelCell.Short),
                    SkelColumn("Billing", 120.dp, SkelCell.Short),
                ),
                6,
                showsHeader = true,
            )
        }
            }
        }
    }
}
