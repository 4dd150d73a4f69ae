/*
 * Builds the scrolling body of the partners screen from caller-owned state: a title and add item
 * come first, followed by the loaded partners view, a load-failure note or a loading skeleton.
 * When data is present, the search text filters the partner list and the sort choice orders it.
 * The result then feeds the pinned table, where tapping a row navigates and long-pressing stores
 * the row in menuFor.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.PinnedTableScroll
import company.thetool.everything.ui.kit.SkelCell
import company.thetool.everything.ui.kit.SkelColumn
import company.thetool.everything.ui.kit.pinnedTable
import company.thetool.everything.ui.kit.pinnedTableSkeleton

private class PartnersScreenBoxContent(
    private val padding: PaddingValues,
    private val tableScroll: PinnedTableScroll,
    private val nav: AppNav,
    private val adding: MutableState<Boolean>,
    private val data: MutableState<PartnersData?>,
    private val search: MutableState<String>,
    private val sort: MutableState<PartnerSort>,
    private val menuFor: MutableState<PartnerRow?>,
    private val failure: MutableState<String?>,
) {
    @Composable
    operator fun invoke(content: BoxScope) {
        // The bottom padding adds 48dp of extra space after the last item. The content lambda is
        // remembered keyed only on tableScroll and nav, but it still reflects new data, search,
        // sort and failure values because those states are read when the lambda runs, not when it
        // is created.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(
            top = padding.calculateTopPadding(),
            bottom = padding.calculateBottomPadding() + 48.dp,
        ), content = remember<LazyListScope.() -> Unit>(tableScroll, nav) {
            {
                item(key = "title") {
                    PartnersTitle()
                }
                item(key = "add") {
                    with(PartnersAddItem(
                        adding = adding,
                    )) { invoke() }
                }
                // Copying data.value into a local gives a stable non-null value for the rest of
                // this pass, which a smart cast on the state property itself would not allow.
                val loaded = data.value
                if (loaded != null) {
                    item(key = "kpis") {
                        PartnersKpisItem(
                            data = loaded,
                        )
                    }
                    item(key = "head") {
                        PartnersHeader()
                    }
                    item(key = "search") {
                        PartnersSearchItem(
                            search = search,
                            selected = sort,
                        )
                    }
                    // A query of only whitespace trims to empty and shows every partner; otherwise
                    // matching is a case-insensitive substring search.
                    val query = search.value.trim().lowercase()
                    val partners = if (query.isEmpty()) {
                        loaded.partners
                    } else {
                        // Matches against name, territory and operator names.
                        loaded.partners.filter { partnerRow ->
                            val territory = partnerRow.territory.orEmpty()
                            // Fields are joined with single spaces, so a query can span them: name
                            // Acme with territory North matches "acme north". A null territory
                            // adds an empty string between two spaces.
                            val haystack = (partnerRow.name + " " + territory + " " +
                                partnerRow.operators.joinToString(" ") { it.name }).lowercase()
                            haystack.contains(query)
                        }
                    }
                    // Partner sorts by name ascending, ignoring case, and every other choice puts
                    // the highest value first. Both sorts are stable, so ties keep their order
                    // from loaded.partners.
                    val visible = when (sort.value) {
                        PartnerSort.Partner -> partners.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
                        PartnerSort.Intros -> partners.sortedByDescending { it.intros }
                        PartnerSort.Signups -> partners.sortedByDescending { it.signups }
                        PartnerSort.Accounts -> partners.sortedByDescending { it.accounts }
                        PartnerSort.Deals -> partners.sortedByDescending { it.deals }
                        PartnerSort.Commission -> partners.sortedByDescending { it.commission }
                        PartnerSort.Revenue -> partners.sortedByDescending { it.revenue }
                    }
                    // This check uses the unfiltered list, so an empty data set shows the empty
                    // note even with a query typed. A non-empty set filtered down to nothing shows
                    // the no-match note instead.
                    if (loaded.partners.isEmpty()) {
                        item(key = "empty") {
                            PartnersEmpty()
                        }
                    } else {
                        if (visible.isEmpty()) {
                            item(key = "none") {
                                PartnersNoMatches()
                            }
                        } else {
                            // Keys join type and id, so rows that share an id but differ in type
                            // stay distinct; LazyColumn throws on duplicate keys.
                            pinnedTable(
                                rows = visible,
                                key = { row ->
                                    return@pinnedTable row.type + "-" + row.id
                                },
                                scroll = tableScroll,
                                pinWidth = 200.dp,
                                headerHeight = 36.dp,
                                rowHeight = 56.dp,
                                onTap = { row ->
                                    nav.open("/partners/" + row.id)
                                },
                                onLongPress = { row ->
                                    menuFor.value = row
                                },
                                pin = { row -> PartnerNameCell(row) },
                                header = { PartnersTableHeader() },
                                cells = { row -> PartnerRowCells(row) },
                            )
                        }
                    }
                } else {
                    // A non-null failure message replaces the skeleton only while no data is
                    // loaded.
                    val fail = failure.value
                    if (fail != null) {
                        item(key = "fail") {
                            EmptyNote(
                                "Couldn't load partners", fail,
                            )
                        }
                    } else {
                        item(key = "skel") {
                            PartnersSkeletonTitle()
                        }
                        // The placeholder uses the same 200dp pin width as the real table and
                        // draws six rows under a header.
                        pinnedTableSkeleton(
                            scroll = tableScroll,
                            pinWidth = 200.dp,
                            columns = listOf(
                                SkelColumn("Partner", width = 200.dp, cell = SkelCell.Bar),
                                SkelColumn("Team", width = 130.dp, cell = SkelCell.Person),
                                SkelColumn("Terms", width = 180.dp, cell = SkelCell.Bar),
                                SkelColumn("Intros", width = 80.dp, cell = SkelCell.Short),
                                SkelColumn("Signups", width = 90.dp, cell = SkelCell.Short),
                                SkelColumn("Accounts", width = 90.dp, cell = SkelCell.Short),
                            ),
                            rows = 6,
                            showsHeader = true,
                        )
                    }
                }
            }
        })
    }
}
