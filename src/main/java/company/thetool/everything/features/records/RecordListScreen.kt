/*
 * Shows the people or companies list for one RecordEntity, backed by a RecordListStore that is
 * saved across a pushed record. Launched effects seed the store from the "q" link parameter and
 * load the rows. Later changes flow one way: the search text updates store.query, and the query
 * collector reloads. Each bump of RecordsService.saves reloads, and scrolling near the end loads
 * more. The LazyColumn draws four fixed header items, then one body branch chosen from the store's
 * loading, failure, rows and board state. Bulk, filter, edit and create sheets are drawn over the
 * page, each shown while its own flag is set; the row and sheet composables save through the store
 * in coroutines.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Loading
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SearchField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.GlassPickerList
import kotlinx.serialization.json.JsonObject

/** The people or companies list: search, the loaded rows (paged as the list nears its end), a tap opens the record. */
@Composable
fun RecordListScreen(entity: RecordEntity, href: Href) {
    // Used by openRecord for a row tap and by the create sheet to open the new record.
    val nav = LocalNav.current
    // Kept across a pushed record (back shows the list as it was left); a fresh opening starts anew.
    val store = rememberSaveable(entity, saver = RecordListStore.saver(entity)) { RecordListStore(entity) }
    // Keyed by entity like the store, so switching between people and companies gets a separate
    // search; a missing "q" parameter gives an empty search.
    val search = rememberSaveable(entity) { mutableStateOf(href.param("q").orEmpty()) }
    // These sheet flags use plain remember, so unlike the store and search they are not restored
    // when the activity is recreated.
    val showFilters = remember(entity) { mutableStateOf(false) }
    val showBulkEdit = remember(entity) { mutableStateOf(false) }
    val showBulkTask = remember(entity) { mutableStateOf(false) }
    val showBulkTag = remember(entity) { mutableStateOf(false) }
    // The row whose edit sheet is open, or null when it is closed; the sheet looks it up again by
    // id before drawing.
    val editingRow = remember(entity) { mutableStateOf<JsonObject?>(null) }
    val context = LocalContext.current
    // Read by the paging effect below to find the last visible item.
    val listState = rememberLazyListState()
    // Coroutines launched here by bar actions and sheets are cancelled when the screen leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // The create sheet; "?create=1" opens the page with it showing.
    val showCreate = remember(entity) { mutableStateOf(href.param("create") == "1") }

    // Runs once per store; the search is copied into the query before the reload, so a link with
    // "q" loads filtered rows on the first request.
    LaunchedEffect(store) {
        if (search.value.isNotEmpty()) store.query = store.query.copy(search = search.value)
        store.reload()
        // A failure in loadChrome is swallowed by runCatching, so it cannot end this effect after
        // the rows have loaded; reload is not wrapped.
        runCatching { store.loadChrome() }
    }
    // Typing changes the query; the collector reloads after a short pause.
    LaunchedEffect(store) {
        // drop(1) skips the query value current at subscription, so only later changes reload and
        // the first load comes from the effect above.
        snapshotFlow { store.query }.drop(1).collect(RecordListQueryCollector(store))
    }
    LaunchedEffect(store) {
        // Typing reaches the network only through this chain: search.value changes, store.query
        // gets the new search, and the collector above reloads.
        snapshotFlow { search.value }.drop(1).collect { store.query = store.query.copy(search = it) }
    }
    LaunchedEffect(store) {
        // RecordsService.saves is a counter; each increment made by a save anywhere reloads this
        // list with keepRows set, and the first value is dropped.
        snapshotFlow { RecordsService.saves.intValue }.drop(1).collect { store.reload(keepRows = true) }
    }
    LaunchedEffect(store) {
        // The index counts the four header items as well, so with rows shown, item 14 is rows[10];
        // an empty layout reports 0. NearEndFilterFlow decides with listState when that is near
        // enough, and LoadMoreCollector loads the next page.
        NearEndFilterFlow(snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.map { it }, listState)
            .collect(LoadMoreCollector(store))
    }

    // The title and the create label follow the entity. While store.selecting is true the bar
    // holds only the selection actions, and each except Done is disabled when nothing is selected.
    Page(
        title = if (entity == RecordEntity.Person) "People" else "Companies",
        // While rows are selected (a long press starts it) the bar acts on them instead.
        actions = if (store.selecting) listOf(
            PageBarAction("Edit ${store.selected.size}", icon = Icon.edit, disabled = store.selected.isEmpty()) { showBulkEdit.value = true },
            PageBarAction("Task ${store.selected.size}", icon = Icon.navTasks, disabled = store.selected.isEmpty()) { showBulkTask.value = true },
            PageBarAction("Tag ${store.selected.size}", icon = Icon.tag, disabled = store.selected.isEmpty()) { showBulkTag.value = true },
            // Shared as a file through the first commit's RecordActions.shareCsv.
            PageBarAction("Export CSV", icon = Icon.share, disabled = store.selected.isEmpty()) {
                // The first argument names the export by entity; the content is whatever
                // store.csv() builds from the store.
                RecordActions.shareCsv(context, if (entity == RecordEntity.Person) "people" else "companies", store.csv())
            },
            PageBarAction("Delete", icon = Icon.trash, danger = true, disabled = store.selected.isEmpty()) { scope.launch { DeleteSelectedAction(store, entity).run() } },
            PageBarAction("Done", icon = Icon.close) { store.endSelection() },
        ) else listOf(PageBarAction(if (entity == RecordEntity.Person) "New person" else "New company", icon = Icon.plus) { showCreate.value = true }),
    ) { pad ->
        // A pull reloads the rows and then the status counts (the first commit's ReloadAndRefreshAction).
        PullRefresh(onRefresh = { ReloadAndRefreshAction(store).run() }, topInset = pad.calculateTopPadding()) {
            // The padding adds 8dp above the page's top inset and 48dp below its bottom inset, so
            // the last row and the paging spinner clear the bottom bar.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = pad.calculateTopPadding() + 8.dp, bottom = pad.calculateBottomPadding() + 48.dp),
            ) {
                // These header items have fixed string keys and stay above whichever body branch
                // the when below picks.
                item(key = "search") { RecordListHeaderItem(store, search, showFilters) }
                item(key = "views") { with(PinnedViewsBarItem(store)) { Content() } }
                item(key = "chips") { FilterChipsItem(store) }
                item(key = "buckets") { BucketCardsItem(store) }
                when {
                    // Order matters: the spinner, failure text and empty state appear only while
                    // there are no rows. A reload over existing rows keeps them on screen, and a
                    // failure with rows loaded shows no text here. For example, rows empty,
                    // loading false and failure null gives the empty state.
                    store.rows.isEmpty() && store.loading -> item(key = "loading") { Loading(Modifier.fillMaxWidth().padding(32.dp)) }
                    // The failure text is shown only while store.failure is set; orEmpty below
                    // turns a null into an empty string.
                    store.rows.isEmpty() && store.failure != null -> item(key = "failure") {
                        Text(store.failure.orEmpty(), Modifier.fillMaxWidth().padding(32.dp), textAlign = TextAlign.Center, style = Type.secondary)
                    }
                    // Reached only when there are no rows, loading is false and there is no
                    // failure.
                    store.rows.isEmpty() -> item(key = "empty") { EmptyStateItem(store, entity, showCreate) }
                    // Board mode draws all rows as one item instead of one item per row.
                    store.board -> item(key = "board") { RecordBoardItem(store) }
                    else -> store.rows.let { rows -> items(rows.size, key = { rows[it].id }, contentType = itemContentTypeAt(defaultItemKey, rows)) { i -> val row = rows[i]
                        // Each row is keyed by its id. A tap toggles the row while selecting and
                        // opens the record otherwise; the tags come from store.tags by row id, and
                        // a row with no entry shows none.
                        RecordListRow(entity, row, store.tags[row.id].orEmpty(), store.selecting, row.id in store.selected, if (store.selecting) ({ store.toggleSelected(row.id) }) else openRecord(nav, store, row),
                            onEdit = { editingRow.value = row }) {
                            // The long press always toggles this row through the same store call
                            // that a tap uses while selecting.
                            store.toggleSelected(row.id)
                        }
                    } }
                }
                // Drawn after whichever body branch was chosen, while the store reports a paging
                // load.
                if (store.loadingMore) item(key = "more") { Loading(Modifier.fillMaxWidth().padding(16.dp)) }
            }
        }
    }
    // The sheets are composed after the Page so they draw over it; each one clears its own flag on
    // dismiss.
    if (showBulkEdit.value) RecordBulkEditSheet(store, onDismiss = { showBulkEdit.value = false })
    if (showBulkTag.value) RecordBulkTagSheet(store, onDismiss = { showBulkTag.value = false })
    // The row is looked up again by id in store.rows, so the sheet gets the store's current copy
    // after a save or reload. If the id is no longer among the rows, no sheet is drawn.
    editingRow.value?.let { row -> store.rows.firstOrNull { it.id == row.id }?.let { RecordRowEditSheet(store, it, onDismiss = { editingRow.value = null }) } }
    // The selected ids are copied into a list when this sheet composes; creating the task ends the
    // selection.
    if (showBulkTask.value) RecordBulkTaskSheet(entity, store.selected.toList(), onDismiss = { showBulkTask.value = false }, onCreated = { store.endSelection() })
    if (showFilters.value) RecordFilterSheet(store, onDismiss = { showFilters.value = false })
    // A new record joins the list and opens at once.
    if (showCreate.value) RecordNewSheet(entity, onDismiss = { showCreate.value = false }, onCreated = { id ->
        scope.launch { store.reload(keepRows = true) }
        nav.open(entity.path(id))
    })
}

/** One list row: the name, and the job title and company (people) or domain and industry (companies), its tags, and
 *  the edit button that opens the row's tags, company and status. */
@Composable
private fun RecordListRow(entity: RecordEntity, row: JsonObject, tags: List<JsonObject>, selecting: Boolean, selected: Boolean, onOpen: () -> Unit, onEdit: () -> Unit, onSelect: () -> Unit) {
    // For a person, the subtitle is the job title plus the company name. The name comes from the
    // nested "company" object, or from "company_name" when that object or its name is missing. For
    // a company it is the domain plus the industry. Missing parts are dropped, so job_title "CTO"
    // with company {name: "Acme"} reads "CTO · Acme".
    val sub = if (entity == RecordEntity.Person) {
        listOfNotNull(text(row, "job_title"), row(row, "company")?.let { text(it, "name") } ?: text(row, "company_name"))
    } else listOfNotNull(text(row, "domain"), text(row, "industry"))
    // A tap calls onOpen and a long press calls onSelect; the caller decides what onOpen does
    // while selecting.
    Row(
        Modifier.fillMaxWidth().tap(onLongClick = onSelect, onClick = onOpen).padding(horizontal = Metrics.gutter, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The selection dot appears only in selecting mode: it is filled with ink and a check when
        // the row is selected, and oat otherwise.
        if (selecting) Box(Modifier.size(20.dp).clip(CircleShape).background(if (selected) Palette.ink else Palette.oat), contentAlignment = Alignment.Center) {
            if (selected) IconView(Icon.check, 12.dp, tint = Palette.onInk)
        }
        // The picture comes from image_url for a person and logo_url for a company, and only
        // company avatars are square.
        Avatar(text(row, "name"), text(row, if (entity == RecordEntity.Person) "image_url" else "logo_url"), 36.dp, square = entity == RecordEntity.Company)
        Column(Modifier.weight(1f)) {
            Text(text(row, "name") ?: "Unnamed", style = Type.body, maxLines = 1)
            if (sub.isNotEmpty()) Text(sub.joinToString(" · "), style = Type.caption, maxLines = 1)
            // Tags without a name are left out of the joined line.
            if (tags.isNotEmpty()) Text(tags.mapNotNull { text(it, "name") }.joinToString(" · "), style = Type.caption, maxLines = 1)
        }
        // The edit button is hidden while selecting, so a tap on a row only toggles it. The
        // accessibility label falls back to "row" when there is no name.
        if (!selecting) Box(Modifier.size(32.dp).clip(CircleShape).tap(onClick = onEdit).semanticsLabel("Edit ${text(row, "name") ?: "row"}"), contentAlignment = Alignment.Center) {
            IconView(Icon.edit, 14.dp, tint = Palette.secondary)
        }
    }
}

/** Tags the selected rows: an existing tag, or a new one made by name. */
@Composable
private fun RecordBulkTagSheet(store: RecordListStore, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The ids are captured once when the sheet opens, so the title count and the tagged rows stay
    // fixed even if the selection changes before the tagging finishes.
    val ids = remember { store.selected.toList() }
    val newName = remember { mutableStateOf("") }
    val tags = remember { mutableStateOf<List<JsonObject>?>(null) }
    // Fetched once per sheet. The list stays null until the fetch ends, and a failed fetch gives
    // an empty list rather than an error.
    LaunchedEffect(Unit) { tags.value = runCatching { fetchAllTags() }.getOrDefault(emptyList()) }
    // For example, three selected people give the title "Tag 3 people".
    RecordSheet("Tag ${ids.size} ${if (store.entity == RecordEntity.Person) "people" else "companies"}", onDismiss) {
        // After tagging, the sheet shows a toast and ends the selection, then reloads with
        // keepRows in this sheet's scope.
        RecordSheetBodyContent(scope, store.entity, ids, onTagged = {
            Toasts.show("Tagged ${ids.size}")
            store.endSelection()
            scope.launch { store.reload(keepRows = true) }
        }, onDismiss, newName, tags)
    }
}

/** One row's status, company, sources (picked, or a new one made) and tags (toggled, or a new one made), saved as they change. */
@Composable
private fun RecordRowEditSheet(store: RecordListStore, row: JsonObject, onDismiss: () -> Unit) {
    // Every control saves in its own coroutine from this scope as soon as it changes; there is no
    // save button.
    val scope = rememberCoroutineScope()
    RecordSheet(text(row, "name") ?: "Edit", onDismiss) {
        RecordSheetField("Status") {
            // A clearable status control; the picked value, or the cleared one, goes to
            // saveOption.
            RecordOptionControl(RecordOptionKind.Status, store.options(RecordOptionKind.Status), text(row, "status"), clearable = true) { v ->
                scope.launch { saveOption(store, row, RecordOptionKind.Status, v) }
            }
        }
        // The company and source fields are shown only for people.
        if (store.entity == RecordEntity.Person) RecordSheetField("Company") {
            RecordSearchPicker(
                search = { q -> RecordsService.searchCompanies(q) }, selectedId = text(row, "company_id"), placeholder = "Search companies...",
                noneLabel = "No company", onSelect = { picked -> scope.launch { store.RecordCellSaveCompany(row, picked) } },
            )
        }
        if (store.entity == RecordEntity.Person) RecordSheetField("Source") {
            // The sources are read as a string list, falling back to the single text value when
            // strs gives none.
            val values = row.strs("source").ifEmpty { listOfNotNull(text(row, "source")) }
            // A pick toggles membership and saves the whole list under "source". With [web,
            // referral], picking web saves [referral] and picking event saves [web, referral,
            // event]. Because the caller re-reads the row from store.rows, values follow the
            // store's copy of the row.
            GlassPickerList(
                options = store.options(RecordOptionKind.Source).map { PickerOption(id = it.value, label = it.label, color = RecordColors.dot(it.color)) },
                selected = values.toSet(), multi = true, title = "sources",
                onSelect = { o -> scope.launch { store.save(row.id, "source", if (o.id in values) values - o.id else values + o.id) } },
                onAdd = { name -> scope.launch { addSource(store, name, row, values) } },
            )
        }
        RecordSheetField("Tags") {
            // The options are every tag the store knows, and the checked ones are this row's tags
            // in store.tags.
            GlassPickerList(
                options = store.allTags.map { PickerOption(id = it.id, label = text(it, "name"), color = RecordColors.dot(text(it, "color"))) },
                selected = store.tags[row.id].orEmpty().map { it.id }.toSet(), multi = true, title = "tags",
                onSelect = { o -> scope.launch { store.RecordCellToggleTag(row, o) } },
                onAdd = { name -> scope.launch { store.RecordCellCreateTag(row, name) } },
            )
        }
    }
}
