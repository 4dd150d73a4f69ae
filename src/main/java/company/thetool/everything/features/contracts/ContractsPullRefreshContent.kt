/*
 * Renders the contracts list as one lazy column driven by a ContractsListStore: a header first,
 * then placeholder rows while loading, an error row after a failed load, or the view tabs, toolbar
 * and the chosen view's content. Own contracts appear as a kanban board or a table over the
 * store's filtered list, and the All view adds received contracts below them. Taps open routes
 * through AppNav, and delete requests go through askDelete with the shared confirm state.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.PinnedTableScroll

internal class ContractsPullRefreshContent(
    private val padding: PaddingValues,
    private val tableScroll: PinnedTableScroll,
    private val nav: AppNav,
    private val store: ContractsListStore,
    private val confirm: MutableState<CConfirm?>
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        val modifier = Modifier.fillMaxSize()
        // The bottom inset is extended by 60dp, so a 16dp scaffold inset becomes 76dp.
        val contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 60.dp)
        LazyColumn(modifier = modifier, contentPadding = contentPadding) {
            item { ContractsHeader() }
            // Order matters: null docs with no error means loading, null docs with an error shows
            // the error row, and any non-null docs renders the list even when an error is also
            // set.
            if (store.docs == null && store.error == null) {
                // Still loading: placeholder rows
                contractsSkeleton(tableScroll)
            } else if (store.docs == null) {
                item { ContractsError(store) }
            } else {
                item { ContractsViewTabs(store) }
                item { ContractsToolbar(store) }
                if (store.view == ContractsListStore.View.Received) {
                    // The Received view passes no title, while the All view below passes
                    // "Received".
                    receivedSection(store, null) { nav.open("/contracts/received/$it") }
                } else {
                    if (store.allDocs.isNotEmpty()) {
                        item { ContractsFilters(store) }
                    }
                    val filtered = store.filtered
                    // This tests allDocs, not filtered: an empty store shows NoContracts, while
                    // filters that exclude every contract reach NoMatchingContracts instead.
                    if (store.allDocs.isEmpty()) {
                        item { NoContracts() }
                    } else if (store.layout == ContractsListStore.Layout.Kanban) {
                        // The kanban gets the filtered list and has no separate no-match row.
                        item { ContractsKanban(store, filtered, nav) }
                    } else {
                        if (store.view == ContractsListStore.View.All) {
                            item { OwnContractsTitle() }
                        }
                        if (filtered.isEmpty()) {
                            item { NoMatchingContracts() }
                        } else {
                            contractsTable(
                                filtered,
                                store,
                                tableScroll,
                                { doc: J -> nav.open("/contracts/" + doc.get("id").text) },
                                { doc: J -> askDelete(store, confirm, doc) }
                            )
                        }
                    }
                    val received = store.received
                    // Received contracts are added only in the All view, and only when the list is
                    // non-null and non-empty.
                    if (store.view == ContractsListStore.View.All && !received.isNullOrEmpty()) {
                        item { ReceivedContractsTitle() }
                        receivedSection(store, "Received") { nav.open("/contracts/received/$it") }
                    }
                }
            }
        }
    }
}
