/*
 * Shows the Support tickets screen from the shared TicketsStore, either as a pinned table or as a
 * board grouped by stage, depending on store.view. TicketsScreen starts one load, treats
 * store.tickets being null as the loading state, and takes the visible rows from store.filtered,
 * so search and facet filters shape both modes. Three local flags (creating, filtersOpen, menuFor)
 * decide which sheet is shown after the page, and each sheet clears its own flag on dismiss. Edits
 * made in sheets go straight to store methods, and the screen recomposes from store state. The
 * view-mode helpers keep the chosen mode in app preferences under "list-view:" plus a caller key.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.EntityKind
import company.thetool.everything.ui.kit.EntityPill
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PinnedTable
import company.thetool.everything.ui.kit.PinnedTableStyle
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SkelRow
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.PageTitle
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.rememberPinnedTableScroll
import kotlinx.coroutines.launch

/**
 * Each entry maps a column key to a header label and a width passed to PinnedTable. TicketCell
 * switches on the same keys, so a column added here without a matching branch there renders only
 * the faint placeholder from its else case.
 */
private val ticketColumns = listOf(
    "subject" to ("Ticket" to 240),
    "requester" to ("Requester" to 170),
    "company" to ("Company" to 170),
    "stage" to ("Stage" to 140),
    "priority" to ("Priority" to 110),
    "category" to ("Category" to 140),
    "sla" to ("SLA" to 120),
    "owner" to ("Owner" to 160),
    "created" to ("Created" to 100),
)

/** Header view-toggle — "List" (table) / "Board" (kanban); the active mode is checked. */
internal fun supportViewMenu(mode: SupportViewMode, set: (SupportViewMode) -> Unit) = PageBarAction(
    label = "View", icon = if (mode == SupportViewMode.Table) Icon.list else Icon.grid,
    children = listOf(
        PageBarAction("List", Icon.list, checked = mode == SupportViewMode.Table) {
            set(SupportViewMode.Table)
        },
        PageBarAction("Board", Icon.grid, checked = mode == SupportViewMode.Kanban) {
            set(SupportViewMode.Kanban)
        },
    ),
)

/** Last-used view mode for [key], defaulting to the table. */
internal fun savedViewMode(key: String): SupportViewMode {
    // runCatching turns any exception thrown while reading preferences into null, the same result
    // as a missing key.
    val raw = runCatching { EverythingApp.prefs.getString("list-view:$key", null) }.getOrNull()
    // The match is by exact raw string, so a missing, unknown or stale stored value falls back to
    // the table.
    return SupportViewMode.entries.firstOrNull { it.raw == raw } ?: SupportViewMode.Table
}

/**
 * Writes under the same "list-view:$key" format that savedViewMode reads, so a saved mode and its
 * lookup stay paired. apply() commits in the background, and runCatching drops any exception.
 */
internal fun saveViewMode(key: String, mode: SupportViewMode) {
    runCatching { EverythingApp.prefs.edit().putString("list-view:$key", mode.raw).apply() }
}

/** The Support module's Tickets screen: a searchable, filterable ticket table
 *  with pull-to-refresh, a board mode, "New ticket" via the shared form
 *  (`TicketFormSheet`), and a long-press sheet (stage / priority / category /
 *  owner / delete). */
@Composable
fun TicketsScreen() {
    val nav = LocalNav.current
    val store = TicketsStore
    val scope = rememberCoroutineScope()
    var creating by remember { mutableStateOf(false) }
    var filtersOpen by remember { mutableStateOf(false) }
    // Holds the long-pressed record. Any non-null value shows TicketActionsSheet, and the sheet's
    // dismiss sets it back to null.
    var menuFor by remember { mutableStateOf<TicketRecord?>(null) }
    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition. Pull-to-refresh calls loadTickets again on request.
    LaunchedEffect(Unit) { loadTickets(store) }

    // Null means no load has finished yet. The board branch needs a list that is both non-null and
    // non-empty, so during loading, or when there are no tickets at all, the table branch renders
    // even in board mode.
    val tickets = store.tickets
    // Remembered at screen level rather than inside the table branch, so the table's scroll
    // position is kept across recompositions of TicketsScreen.
    val scroll = rememberPinnedTableScroll()
    // The Filters action is marked active while store.hasFilters is true. Choosing a view from the
    // view menu goes through store.chooseView.
    Page(
        title = "Tickets",
        actions = listOf(
            PageBarAction("New ticket", Icon.plus) { creating = true },
            PageBarAction("Filters", Icon.filter, active = store.hasFilters) { filtersOpen = true },
        ),
        viewMenu = listOf(supportViewMenu(store.view) { store.chooseView(it) }),
    ) { pad ->
        if (store.view == SupportViewMode.Kanban && !tickets.isNullOrEmpty()) {
            Column(Modifier.fillMaxSize().padding(pad)) {
                PageTitle("Tickets")
                SupportSearchField(
                    "Search tickets…", store.search, Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 12.dp),
                ) { store.search = it }
                // weight(1f) gives the board all the height left after the title and search field.
                TicketsBoard(
                    modifier = Modifier.weight(1f).padding(bottom = 8.dp),
                    onNew = { creating = true },
                    onMenu = { menuFor = it },
                )
            }
        } else {
            // Refreshing reloads into the store, and the skeleton or table below recomposes from
            // the new state. topPad passes the page's top inset to PullRefresh.
            PullRefresh(onRefresh = { loadTickets(store) }, topPad = pad.calculateTopPadding()) {
                // Only a null list shows the skeleton. An empty but loaded list reaches the table,
                // which then has no rows.
                if (tickets == null) {
                    TicketRowsSkeleton()
                } else {
                    // The null check is on tickets, but the rows come from store.filtered, so
                    // search and facet filters apply here, and the search field shows above them.
                    Column(Modifier.fillMaxSize().padding(top = pad.calculateTopPadding())) {
                        SupportSearchField(
                            "Search tickets…", store.search, Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 12.dp),
                        ) { store.search = it }
                    // weight(1f) lets the table fill the space under the search field. A row tap
                    // navigates to "/tickets/{id}", and a long press stores the record in menuFor
                    // to open the actions sheet.
                    PinnedTable(
                        columns = ticketColumns,
                        rows = store.filtered,
                        scroll = scroll,
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(bottom = pad.calculateBottomPadding()),
                        onRowClick = { nav.open("/tickets/${it.id}") },
                        onRowLongPress = { menuFor = it },
                    ) { column, record -> TicketCell(column, record) }
                    }
                }
            }
        }
    }

    // On success the new ticket is handed to store.created first, then the app navigates to that
    // ticket's detail route.
    if (creating) {
        TicketFormSheet(
            members = store.members, categories = store.categories,
            onDismiss = { creating = false },
            onCreated = { ticket -> store.created(ticket); nav.open("/tickets/${ticket.id}") },
        )
    }
    // The sheet reads and writes store filter state directly. Its callback only closes it.
    if (filtersOpen) TicketsFilterSheet { filtersOpen = false }
    // Shown for any non-null menuFor. The callback clears menuFor, which removes the sheet.
    menuFor?.let { t -> TicketActionsSheet(t) { menuFor = null } }
}

/** One table cell for [column] of [record]; missing values render the faint placeholder. */
@Composable
private fun TicketCell(column: String, record: TicketRecord) {
    val store = TicketsStore
    when (column) {
        "subject" -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The number label is optional and is drawn before the subject in the tertiary color.
            // The subject stays on one line and ends in an ellipsis.
            record.numberLabel?.let { Text(it, style = Type.sans(12.sp, color = Palette.tertiary)) }
            Text(record.subject, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        "requester" -> record.requester?.let { EntityPill(it.display, it.imageUrl) }
            ?: PinnedTableStyle.Faint()
        "company" -> record.company?.let { c ->
            EntityPill(
                c.name ?: "", logoUrl = c.logoUrl,
                kind = EntityKind.Company,
            )
        } ?: PinnedTableStyle.Faint()
        "stage" -> TicketStagePill(store.stage(record.stage), record.stage)
        "priority" -> TicketPriorityPill(record.priority)
        "category" -> store.category(record.categoryId)?.let {
            // The category is looked up through the store by the record's categoryId. An id that
            // is null or not found falls through to the faint placeholder. Company pills, by
            // contrast, render with an empty name when the name is null.
            SupportDotPill(it.color, it.name)
        } ?: PinnedTableStyle.Faint()
        "sla" -> store.sla(record)?.let { SupportDotPill(it.color, it.label) } ?: PinnedTableStyle.Faint()
        "owner" -> store.member(record.assigneeUserId)?.let { EntityPill(it.display, it.avatarUrl) }
            ?: PinnedTableStyle.Faint()
        "created" -> Text(SupportFormat.format(record.createdAt, "d MMM").orEmpty(), style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.75f)))
        else -> PinnedTableStyle.Faint()
    }
}

/** Stage pill; an unknown [stage] falls back to gray and the raw [value]
 *  (or "No stage" when that is empty). */
@Composable
internal fun TicketStagePill(stage: TicketStage?, value: String) {
    // For example, a null stage with value "" shows "No stage" in gray, while a null stage with
    // value "waiting" shows "waiting" in gray.
    SupportDotPill(stage?.color ?: "gray", stage?.label ?: value.ifEmpty { "No stage" })
}

/**
 * Color and label both come from TicketPriority.meta for the raw priority string.
 */
@Composable
internal fun TicketPriorityPill(priority: String) {
    val meta = TicketPriority.meta(priority)
    SupportDotPill(meta.color, meta.label)
}

/** Long-press context sheet for a ticket row or board card. */
@Composable
private fun TicketActionsSheet(record: TicketRecord, onDismiss: () -> Unit) {
    val store = TicketsStore
    // Re-reads the ticket from the store by id, so chip selections show edits made while the sheet
    // is open. If the id is no longer in the list, or nothing is loaded, it uses the long-pressed
    // snapshot.
    val t = store.tickets?.firstOrNull { it.id == record.id } ?: record
    StandardSheet(onDismiss) {
        // An empty subject shows the generic title "Ticket".
        SheetHeader(t.subject.ifEmpty { "Ticket" }, onDismiss)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(Metrics.gutter),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Each callback writes through the store by ticket id. The sheet stays open, so
            // several fields can be changed in turn.
            TicketMenuGroups(
                t = t,
                stages = store.stages, categories = store.categories, members = store.members,
                onStage = { store.setStage(t.id, it) }, onPriority = { store.setPriority(t.id, it) },
                onCategory = { store.setCategory(t.id, it) }, onOwner = { store.setOwner(t.id, it) },
            )
            // Destructive: closes the sheet, then deletes the ticket.
            OatButton("Delete", icon = Icon.trash, repel = true, onClick = { onDismiss(); store.delete(listOf(t.id)) })
        }
    }
}

/** Stage / priority / category / owner chip groups for editing a ticket; the
 *  stage group is hidden when there are no stages. */
@Composable
internal fun TicketMenuGroups(
    t: TicketRecord,
    stages: List<TicketStage>, categories: List<TicketCategory>, members: List<SupportMember>,
    onStage: (String) -> Unit, onPriority: (String) -> Unit,
    onCategory: (String?) -> Unit, onOwner: (String?) -> Unit,
) {
    if (stages.isNotEmpty()) {
        SupportFilterGroup("Stage") {
            // Terminal stages get a "(closed)" suffix. Selection compares the ticket's raw stage
            // with each stage value, so a ticket whose stage matches none of them has no chip
            // selected.
            stages.forEach { s ->
                SupportChip(
                    if (s.isTerminal) "${s.label} (closed)" else s.label,
                    selected = t.stage == s.value, dot = s.color,
                ) { onStage(s.value) }
            }
        }
    }
    // Priority options come from the fixed TicketPriority.all list, so this group is shown even
    // when the store has no stages or categories.
    SupportFilterGroup("Priority") {
        TicketPriority.all.forEach { p ->
            SupportChip(p.label, selected = t.priority == p.value, dot = p.color) { onPriority(p.value) }
        }
    }
    SupportFilterGroup("Category") {
        // The "None" chip sends null to clear the category and is selected exactly when categoryId
        // is null.
        SupportChip("None", selected = t.categoryId == null) { onCategory(null) }
        categories.forEach { c ->
            SupportChip(c.optionLabel, selected = t.categoryId == c.id, dot = c.color) { onCategory(c.id) }
        }
    }
    SupportFilterGroup("Owner") {
        // The "Unassigned" chip sends null to clear the owner, which mirrors the category group.
        SupportChip("Unassigned", selected = t.assigneeUserId == null) { onOwner(null) }
        members.forEach { m ->
            SupportChip(m.display, selected = t.assigneeUserId == m.userId, avatar = m.display to m.avatarUrl) { onOwner(m.userId) }
        }
    }
}

/** Board mode — columns per ticket stage, with a sticky stage strip and a
 *  one-column-per-page pager. */
@Composable
private fun TicketsBoard(modifier: Modifier, onNew: () -> Unit, onMenu: (TicketRecord) -> Unit) {
    val nav = LocalNav.current
    val store = TicketsStore
    // Grouping uses filtered rows, so column counts follow search and filters. Tickets whose stage
    // matches no stage value appear in no column.
    val byStage = store.filtered.groupBy { it.stage }
    val stages = store.stages
    // There is one pager page per stage, in the store's stage order.
    val pager = rememberPagerState { stages.size }
    val scope = rememberCoroutineScope()
    // Each page is the screen width minus two gutters minus 20dp, so part of the next column
    // shows. For example, a 400dp screen with a 16dp gutter gives 400 − 32 − 20 = 348dp pages.
    val colWidth = LocalConfiguration.current.screenWidthDp.dp
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Strip counts come from the same byStage map as the columns. The highlighted entry
        // follows the pager's current page, and a tap launches the page scroll in the remembered
        // coroutine scope.
        SupportBoardStrip(
            columns = stages.map { BoardColumnInfo(it.value, it.label, it.color, byStage[it.value]?.size ?: 0) },
            selectedIndex = pager.currentPage,
            onSelect = { scope.launch { scrollPagerToPage(pager, it) } },
        )
        HorizontalPager(
            state = pager, modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = Metrics.gutter),
            pageSize = PageSize.Fixed(colWidth - Metrics.gutter * 2 - 20.dp),
            pageSpacing = 12.dp, verticalAlignment = Alignment.Top,
        ) { i ->
            val stage = stages[i]
            // A stage with no matching tickets gets an empty list, which makes the column show its
            // "No tickets" label.
            val items = byStage[stage.value].orEmpty()
            // Every column's add button opens the same create sheet through onNew.
            SupportBoardColumn(
                title = stage.label, dotHex = stage.color, count = items.size,
                emptyLabel = "No tickets",
                modifier = Modifier.fillMaxSize(), onAdd = onNew,
            ) { TicketsBoardColumn(items, nav, onMenu)(this) }
        }
    }
}

/**
 * Card for one board ticket. A tap opens it, a long press opens the actions menu, and the card
 * shows the logo or source badge, the subject, and pills for priority, SLA, requester and company.
 */
@Composable
internal fun TicketBoardCard(ticket: TicketRecord, onOpen: () -> Unit, onMenu: () -> Unit) {
    val store = TicketsStore
    Column(
        Modifier.fillMaxWidth()
            .background(SupportColors.boardCard.current(), ContinuousShape(12.dp)).tap(onTap = onOpen, onLongPress = onMenu)
            .padding(14.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val company = ticket.company
            // The company logo is used only when the company has a logo URL or a domain to draw
            // from. Otherwise the card shows the ticket's source badge at the same 22dp size.
            if (company != null && (company.logoUrl != null || company.domain != null)) {
                SupportCompanyLogo(company.name, company.domain, company.logoUrl, 22.dp)
            } else {
                TicketSourceBadge(ticket.source, ticket.emailProvider, 22.dp)
            }
            val tertiary = Palette.tertiary
            Text(
                buildAnnotatedString {
                    // The optional number label is prepended in the tertiary color with a trailing
                    // space. It shares the two-line limit with the subject.
                    ticket.numberLabel?.let {
                        withStyle(SpanStyle(color = tertiary)) { append("$it ") }
                    }
                    append(ticket.subject)
                },
                style = Type.sans(15.sp, FontWeight.Medium, Palette.ink), maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        // The pills wrap with 6dp spacing. The SLA pill appears only when store.sla returns a
        // value for this ticket.
        SupportFlow(6.dp, Modifier.padding(top = 10.dp)) {
            TicketPriorityPill(ticket.priority)
            store.sla(ticket)?.let { SupportDotPill(it.color, it.label) }
            ticket.requester?.let { requester -> SupportPill { TicketPersonPill(requester)(this) } }
            ticket.company?.let { company -> SupportPill { TicketCompanyPill(company)(this) } }
        }
    }
}

/** Faceted filter and sort sheet; search lives inline on the screen. */
@Composable
private fun TicketsFilterSheet(onDismiss: () -> Unit) {
    val store = TicketsStore
    StandardSheet(onDismiss) {
        SheetHeader("Filters", onDismiss)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(Metrics.gutter),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            SupportFilterGroup("Stage") { StageFilterChips(store)() }
            SupportFilterGroup("Priority") { PriorityFilterChips(store)() }
            // The Category and Owner groups are hidden when the store has no categories or members
            // to offer.
            if (store.categories.isNotEmpty()) SupportFilterGroup("Category") { CategoryFilterChips(store)() }
            if (store.members.isNotEmpty()) SupportFilterGroup("Owner") { MemberFilterChips(store)() }
            // Tapping the active field flips the direction.
            SupportFilterGroup("Sort") { SortFilterChips(store)() }
            // The button appears only while hasFilters is true. It empties the four facet sets but
            // leaves the search text and sort untouched.
            if (store.hasFilters) {
                OatButton("Clear filters", Icon.x, onClick = {
                    store.stageFilter = emptySet(); store.priorityFilter = emptySet()
                    store.categoryFilter = emptySet(); store.ownerFilter = emptySet()
                })
            }
            // Adds room below the last control at the end of the scrolling column.
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun TicketRowsSkeleton() {
    // Eight placeholder rows pulse together, and each gets its own index.
    SkeletonPulse { repeat(8) { SkelRow(index = it) } }
}
