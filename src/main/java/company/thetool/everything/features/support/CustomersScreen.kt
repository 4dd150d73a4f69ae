/*
 * Renders the customers area as a list or tier board with pull-to-refresh, a filter sheet, a
 * per-customer action sheet and a rename dialog, all reading and writing the shared CustomersStore
 * object. CustomersScreen loads data once when the store is empty and passes menuFor to
 * CustomersListContent, which can set it to open the action sheet. Choosing Rename there copies
 * the name into a draft and sets renaming, which shows the alert; confirming launches
 * renameCustomer. The footer totals and the board both work on the list they are given, and the
 * filter sheet edits the store's filter sets, where an empty set means "All".
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.settings.SettingsAlert
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PinnedTable
import company.thetool.everything.ui.kit.PinnedTableStyle
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.rememberPinnedTableScroll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun CustomersScreen() {
    val nav = LocalNav.current
    val store = CustomersStore
    val scope = rememberCoroutineScope()
    var showFilters by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<CustomerSummary?>(null) }
    // Kept as the MutableState object, not only a delegate, so it can be passed to
    // CustomersListContent; menuSummary delegates to the same state, so a write from either side
    // opens or closes the action sheet.
    val menuFor = remember { mutableStateOf<CustomerSummary?>(null) }
    var menuSummary by menuFor
    var renameDraft by remember { mutableStateOf("") }
    // Starts at 100 and is shared by reference with the list content, which reads it and may raise
    // it without this screen recomposing its own logic.
    val rowLimit = remember { mutableIntStateOf(100) }

    // Keyed on Unit, so it runs once per entry into composition, and it skips loading when
    // store.data is already set; returning to the screen keeps the earlier data until the user
    // pulls to refresh.
    LaunchedEffect(Unit) { if (store.data == null) loadCustomers() }

    val scroll = rememberPinnedTableScroll()

    // The Filters button is drawn active whenever store.hasFilters is true, so it reflects any
    // non-empty filter set chosen in the sheet.
    val actions = listOf(PageBarAction(
        "Filters", Icon.filter, active = store.hasFilters,
        action = { showFilters = true },
    ))
    val viewMenu = listOf(supportViewMenu(store.view) { store.chooseView(it) })

    Page(title = "Customers", actions = actions, viewMenu = viewMenu) { innerPadding ->
        PullRefresh(onRefresh = { coroutineScope { loadCustomers() } }, topInset = innerPadding.calculateTopPadding()) {
            // The title, dashboard, search, and the board or the first rowLimit rows of the table.
            CustomersListContent(innerPadding, scroll, nav, store, rowLimit, menuFor)(this)
        }
    }

    // The sheet exists only while showFilters is true; its dismiss resets the flag, so it is
    // rebuilt fresh on the next open.
    if (showFilters) CustomersFilterSheet(onDismiss = { showFilters = false })

    // actions for one customer: open, profile, rename
    menuSummary?.let { summary ->
        StandardSheet(onDismiss = { menuSummary = null }) {
            // Every button below clears menuSummary first, so the sheet closes before navigation
            // or the rename dialog takes over.
            SheetHeader(summary.company.name, onClose = { menuSummary = null })
            Column(Modifier.padding(Metrics.gutter), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both routes are built from the company id, not the name, so they stay valid
                // after a rename.
                OatButton("Open customer", Icon.navCustomers, onClick = {
                    menuSummary = null; nav.open("/customers/${summary.company.id}")
                })
                OatButton("Company profile", Icon.navCompanies, onClick = {
                    menuSummary = null; nav.open("/companies/${summary.company.id}")
                })
                // The draft is seeded with the current name before renaming is set, so the alert
                // opens already filled in.
                OatButton("Rename", Icon.edit, onClick = {
                    menuSummary = null; renameDraft = summary.company.name; renaming = summary
                })
                Spacer(Modifier.height(12.dp))
            }
        }
    }

    // Always composed, but visible only while renaming is non-null.
    SettingsAlert(
        show = renaming != null,
        title = "Rename customer",
        field = "Company name" to { renameDraft = it },
        value = renameDraft,
        confirmLabel = "Save",
        destructive = false,
        onDismiss = { renaming = null },
        onConfirm = {
            val summary = renaming; renaming = null; val name = renameDraft.trim()
            if (summary != null && name.isNotEmpty() && name != summary.company.name) {
                // onConfirm copies renaming and clears it first, so the dialog closes on every
                // confirm. The rename runs only for a non-empty trimmed name that differs: "  Acme
                // " against "Acme" trims to equal and sends nothing. Launched in the remembered
                // scope, so it is cancelled if the screen leaves composition.
                scope.launch { renameCustomer(store, summary, name) }
            }
        },
    )
}

// footer: the sort menu followed by totals over the shown rows
@Composable
internal fun CustomerTotals(filtered: List<CustomerSummary>) {
    // Every total is a plain sum over filtered, so an empty list shows zero for each.
    val store = CustomersStore
    val cur = store.currency
    // Net Collected subtracts summed fees from summed payments, for example 10000 − 320 = 9680,
    // before formatting with the store's currency.
    val totals = listOf(
        "MRR" to SupportFormat.cents(filtered.sumOf { it.subs.mrr }, cur),
        "Revenue" to SupportFormat.cents(filtered.sumOf { it.payments.amount }, cur),
        "Net Collected" to SupportFormat.cents(
            filtered.sumOf { it.payments.amount } - filtered.sumOf { it.payments.fees }, cur,
        ),
        "Active Subs" to "${filtered.sumOf { it.subs.active }}",
        "Users" to "${filtered.sumOf { it.subs.users }}",
        "Outstanding" to SupportFormat.cents(filtered.sumOf { it.invoices.openAmount }, cur),
    )
    // Scrolls horizontally, so the sort trigger and six totals can be wider than the screen
    // without wrapping.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = Metrics.gutter).padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlassMenu(
            trigger = {
                Row(
                    Modifier.height(28.dp).background(Palette.oat, capsule).padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconView(Icon.sort, 12.dp)
                    Text(store.sort.label, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink))
                }
            },
            items = { for (s in CustomersStore.Sort.entries) {
                // The arrow suffix appears only on the current sort entry: "↑" when ascending, "↓"
                // when descending.
                val on = store.sort == s
                item(
                    s.label + if (on) (if (store.ascending) " ↑" else " ↓") else "",
                    selected = on,
                ) {
                    // picking the current sort flips direction; a new sort starts
                    // ascending only for Company
                    if (on) store.ascending = !store.ascending
                    else { store.sort = s; store.ascending = s == CustomersStore.Sort.Company }
                }
            } },
        )
        for ((label, value) in totals) Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, style = Type.sans(12.sp, color = Palette.secondary))
            Text(value, style = Type.sans(12.sp, color = Palette.ink))
        }
    }
}

@Composable
fun CustomerStatusBadge(c: CustomerSummary) {
    // The order sets precedence: any active subscription shows Active, otherwise any subscription
    // shows Canceled, otherwise any payment shows One-off. For example active 0, total 2, amount
    // 500 gives Canceled; a customer with none of these gets no badge.
    when {
        c.subs.active > 0 -> SupportBadge("Active", SupportColors.success)
        c.subs.total > 0 -> SupportBadge("Canceled")
        c.payments.amount > 0 -> SupportBadge("One-off", Adaptive.current(SupportColors.amber))
    }
}

// up to three overlapping product thumbnails, with a placeholder icon where no image is known
@Composable
fun CustomerProductStack(products: List<String>, images: Map<String, String>) {
    Row {
        // Only the first three products are drawn, each shifted 6dp further left (0, −6, −12dp),
        // so the thumbnails overlap.
        products.take(3).forEachIndexed { index, product ->
            Box(Modifier.offset(x = (index * -6).dp)) {
                // A product missing from images falls back to the icon placeholder of the same
                // 18dp size.
                val image = images[product]
                if (image != null) {
                    SupportThumb(product, image, 18.dp, false)
                } else {
                    Box(
                        Modifier.size(18.dp)
                            .background(Palette.oat, ContinuousShape(5.dp))
                            .border(1.dp, Palette.ground, ContinuousShape(5.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        IconView(Icon.navProducts, 10.dp, tint = Palette.secondary)
                    }
                }
            }
        }
    }
}

// ── Board view ───────────────────────────────────────────────────────────

// one pager page per MRR tier
@Composable
internal fun CustomersBoard(list: List<CustomerSummary>, modifier: Modifier) {
    val nav = LocalNav.current
    val store = CustomersStore
    // Tiers with no customers have no key in groups, so the strip uses ?: 0 and each page uses
    // orEmpty to show an empty column.
    val groups = list.groupBy { it.tier }

    val totals = CustomerSummary.tiers
    // The page count follows CustomerSummary.tiers, not the groups, so every tier gets a page even
    // when empty.
    val pagerState = rememberPagerState(pageCount = { totals.size })
    val scope = rememberCoroutineScope()

    val screenWidth = androidx.compose.ui.platform.LocalConfiguration.current.screenWidthDp.dp

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each strip tier is copied with its live count, and tapping one scrolls the pager to that
        // index through the remembered scope.
        SupportBoardStrip(
            tiers = totals.map { tier -> tier.copy(count = groups[tier.value]?.size ?: 0) },
            currentPage = pagerState.currentPage,
            onSelect = { index -> scope.launch { scrollToPage(pagerState, index) } },
        )
        val pagerEdge = Metrics.gutter
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = pagerEdge),
            pageSpacing = 12.dp,
            pageSize = PageSize.Fixed(screenWidth - pagerEdge * 2 - 20.dp),
            verticalAlignment = Alignment.Top,
        ) { page ->
            val tier = totals[page]
            val rows = groups[tier.value].orEmpty()
            SupportBoardColumn(
                title = tier.label,
                accent = tier.color,
                count = rows.size,
                emptyLabel = "Drop customers here",
                modifier = Modifier.fillMaxSize(),
            ) {
                // Tapping a card opens the customer route by company id, the same route the action
                // sheet uses.
                for (summary in rows) {
                    Column(
                        Modifier.fillMaxWidth()
                            .background(Palette.oat, ContinuousShape(12.dp))
                            .clickable { nav.open("/customers/${summary.company.id}") }
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            summary.company.name,
                            style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CustomerStatusBadge(summary)
                            Text(
                                SupportFormat.cents(summary.subs.mrr, store.currency),
                                style = Type.sans(13.sp, color = Palette.secondary),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CustomersFilterSheet(onDismiss: () -> Unit) {
    val store = CustomersStore
    StandardSheet(onDismiss = onDismiss) {
        SheetHeader("Filters", onClose = onDismiss)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(Metrics.gutter),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Status, Industry and Product groups appear only when the store has options for them;
            // MRR Tier and Billing always show. In each group the "All" chip is selected when that
            // filter set is empty, and tapping it empties the set.
            if (store.statuses.isNotEmpty()) SupportFilterGroup("Status") {
                SupportFilterChip("All", store.statusFilter.isEmpty(), { store.statusFilter = emptySet() })
                CustomersStatusChips(store)
            }
            if (store.industries.isNotEmpty()) SupportFilterGroup("Industry") {
                SupportFilterChip("All", store.industryFilter.isEmpty(), { store.industryFilter = emptySet() })
                CustomersIndustryChips(store)
            }
            SupportFilterGroup("MRR Tier") {
                SupportFilterChip("All", store.tierFilter.isEmpty(), { store.tierFilter = emptySet() })
                CustomersTierChips(store)
            }
            SupportFilterGroup("Billing") {
                SupportFilterChip("All", store.billingFilter.isEmpty(), { store.billingFilter = emptySet() })
                // BillingFilterChips and ProductFilterChips return composable lambdas, which are
                // invoked here with the trailing ().
                BillingFilterChips(store)()
            }
            if (store.products.isNotEmpty()) SupportFilterGroup("Product") {
                SupportFilterChip("All", store.productFilter.isEmpty(), { store.productFilter = emptySet() })
                ProductFilterChips(store)()
            }
            // Shown only while some filter is set, and it empties all five filter sets in one
            // click.
            if (store.hasFilters) {
                OatButton("Clear filters", Icon.x, onClick = {
                    store.statusFilter = emptySet(); store.industryFilter = emptySet()
                    store.tierFilter = emptySet(); store.billingFilter = emptySet()
                    store.productFilter = emptySet()
                })
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}
