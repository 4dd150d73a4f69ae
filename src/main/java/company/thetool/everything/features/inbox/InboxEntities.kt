/*
 * Compose screens for browsing the inbox by person or company. EntityDirectory holds one list,
 * either people or companies, and fills it from InboxService in pages of 50. A search edit reloads
 * page 0 after a short pause, scrolling near the bottom appends the next page, and pull-to-refresh
 * reloads the list. A generation counter lets late page results from an older query be dropped.
 * Tapping a row pushes an EntityTarget route, and EntityInbox shows that target's conversations,
 * loaded through entityInboxLoad, with a card stack whose callbacks edit the shown list in place.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.nav.Immersive
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SkelAvatar
import company.thetool.everything.ui.kit.SkelIcon
import company.thetool.everything.ui.kit.SkelLine
import company.thetool.everything.ui.kit.SkelLogo
import company.thetool.everything.ui.kit.SkelWidths
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.searchPill
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/** The tappable, infinitely-paginating people + companies directories. */
@Composable
fun EntityDirectory(kind: DirectoryKind, header: @Composable () -> Unit) {
    val nav = LocalNav.current
    // Null means not yet loaded and makes the status item show the skeleton; only the list
    // matching kind is ever filled.
    val people = remember { mutableStateOf<List<InboxPerson>?>(null) }
    val companies = remember { mutableStateOf<List<InboxCompany>?>(null) }
    // Holds the match count the service returns with page 0; the count label shows only when it is
    // above zero.
    val total = remember { mutableIntStateOf(0) }
    // Index of the last page appended; reload resets it to 0 and loadMore asks for page + 1.
    val page = remember { mutableIntStateOf(0) }
    // Raised by each successful reload, so an append that started before it can tell its page
    // belongs to an older query.
    val generation = remember { mutableIntStateOf(0) }
    // Doubles as a busy flag: loadMore sets it before fetching, so it means "end reached or a page
    // is in flight".
    val reachedEnd = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf<String?>(null) }
    val search = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Replaces the list with page 0 for the current search text. A page shorter than 50 marks the
    // end; 50 rows leaves paging open and 37 closes it.
    suspend fun reload() {
        try {
            if (kind == DirectoryKind.People) {
                val (rows, count) = InboxService.people(0, search.value)
                people.value = rows
                total.intValue = count
                reachedEnd.value = rows.size < 50
            } else {
                val (rows, count) = InboxService.companies(0, search.value)
                companies.value = rows
                total.intValue = count
                reachedEnd.value = rows.size < 50
            }
            page.intValue = 0
            generation.intValue = generation.intValue + 1
            failed.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed.value = e.message
            // On a first-load failure the list becomes empty so the skeleton gives way to the
            // error row; rows already shown are kept.
            if (kind == DirectoryKind.People && people.value == null) people.value = emptyList()
            if (kind == DirectoryKind.Companies && companies.value == null) companies.value = emptyList()
        }
    }

    // Debounce search edits; the first load runs without delay.
    LaunchedEffect(search.value) {
        // On the first run both lists are null, so it loads at once. Each later edit restarts the
        // effect and cancels any pending delay, so only a 300 ms pause in typing fetches.
        if (people.value != null || companies.value != null) delay(300)
        reload()
    }

    suspend fun loadMore() {
        if (reachedEnd.value) return
        // Set before the request so repeated scroll triggers return early instead of fetching the
        // same page twice.
        reachedEnd.value = true
        val gen = generation.intValue
        if (kind == DirectoryKind.People) {
            val (rows) = runCatching { InboxService.people(page.intValue + 1, search.value) }
                .getOrNull() ?: run { if (gen == generation.intValue) reachedEnd.value = false; return }
            // A reload finished while this page was loading, so these rows belong to a stale
            // search and are discarded.
            if (gen != generation.intValue) return
            people.value = (people.value ?: emptyList()) + rows
            reachedEnd.value = rows.size < 50
            page.intValue = page.intValue + 1
        } else {
            val (rows) = runCatching { InboxService.companies(page.intValue + 1, search.value) }
                .getOrNull() ?: run { if (gen == generation.intValue) reachedEnd.value = false; return }
            if (gen != generation.intValue) return
            companies.value = (companies.value ?: emptyList()) + rows
            reachedEnd.value = rows.size < 50
            page.intValue = page.intValue + 1
        }
    }

    Page {
        Column(Modifier.fillMaxSize().padding(top = it.calculateTopPadding())) {
            Column(Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                header()
                Row(Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(34.dp).searchPill().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconView(Icon.search, 14.dp, tint = Palette.secondary)
                    PlainField(search.value, { search.value = it },
                        if (kind == DirectoryKind.People) "Search people..." else "Search companies...",
                        style = Type.sans(15.sp, color = Palette.ink), modifier = Modifier.weight(1f))
                }
                if (total.intValue > 0) Text(
                    total.intValue.toString() + " " + if (kind == DirectoryKind.People) "people" else "companies",
                    style = Type.sans(11.sp, color = Palette.secondary),
                    modifier = Modifier.padding(horizontal = 22.dp))
            }
            val listState = rememberLazyListState()
            val itemCount = if (kind == DirectoryKind.People) people.value?.size else companies.value?.size
            // Keyed on itemCount so the effect restarts after every append. A fresh collection
            // re-checks the scroll position, so a list that is still near its end keeps loading.
            LaunchedEffect(listState, itemCount) {
                snapshotFlow {
                    val total = listState.layoutInfo.totalItemsCount
                    // True when the last visible index is within three of the end, counting the
                    // empty and status items. With 50 items, index 47 gives 47 >= 47 and triggers.
                    total > 0 &&
                        listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index?.let { it >= total - 3 } == true
                }.distinctUntilChanged().filter { it }.collect { loadMore() }
            }
            PullRefresh(onRefresh = { reload() }, modifier = Modifier.weight(1f)) {
            LazyColumn(state = listState, contentPadding = it) {
                if (kind == DirectoryKind.People) {
                    // Loaded with none (a search that matches no one): the first commit's empty note.
                    if (people.value?.isEmpty() == true && failed.value == null) item("empty") { PeopleEmptyNote(failed) }
                    items(people.value ?: emptyList(), key = { it.id }) { p ->
                        val subtitle = when {
                            p.jobTitle != null -> "${p.jobTitle} · ${p.companyName ?: ""}"
                            p.companyName != null -> p.companyName!!
                            else -> p.email ?: ""
                        }
                        EntityRow(
                            (p.name?.takeIf { it.isNotEmpty() } ?: p.email ?: ""), subtitle,
                            p.lastSnippet ?: "", p.lastChannel, p.lastMessageAt ?: "",
                            { InboxAvatar(p) },
                            { nav.push(EntityTarget(contactId = p.id, name = p.name ?: p.email ?: "", imageUrl = p.imageUrl).href()) })
                    }
                } else {
                    val rows = companies.value ?: emptyList()
                    if (companies.value?.isEmpty() == true && failed.value == null) item("empty") { CompaniesEmptyNote(failed) }
                    // Items are indexed into this snapshot of rows, and keys and content types are
                    // derived from the same list.
                    items(rows.size, key = CompanyItemKey({ _, c -> c.id }, rows), contentType = CompanyItemType(rows)) { i ->
                        val c = rows[i]
                        EntityRow(c.name ?: "", c.domain ?: "", c.lastSnippet ?: "", c.lastChannel,
                            c.lastMessageAt ?: "",
                            { InboxAvatar(name = c.name ?: "", logo = c.logoUrl) },
                            { nav.push(EntityTarget(companyId = c.id, name = c.name ?: "", domain = c.domain).href()) })
                    }
                }
                // While neither list is loaded this item is the skeleton. After a failure it is an
                // error row whose retry clears the error and then reloads.
                if ((people.value == null && companies.value == null) || failed.value != null) item("status") {
                    if (people.value == null && companies.value == null) EntityRowsSkeleton(kind == DirectoryKind.Companies)
                    else InboxErrorRetry(failed.value ?: "", full = true) { failed.value = null; scope.launch { reload() } }
                }
            }
            } // PullRefresh
        }
    }
}

/** One directory row, shared by people and companies. */
@Composable
internal fun EntityRow(
    name: String,
    subtitle: String,
    snippet: String,
    channel: String?,
    date: String,
    face: @Composable () -> Unit,
    onClick: () -> Unit,
) = LitRow(false) {
    // These paddings match EntityRowsSkeleton, so rows do not shift when real data replaces the
    // placeholders.
    Row(Modifier.fillMaxWidth().tap(scale = 0.99f) { onClick() }.padding(start = 22.dp, top = 9.dp, end = Metrics.gutter - 4.dp, bottom = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        face()
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(name, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            if (subtitle.isNotEmpty()) Text(subtitle, style = Type.sans(12.sp, color = Palette.secondary),
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 2.dp)) {
                // The channel icon appears only when the latest message has a channel; the snippet
                // is still shown without it.
                channel?.let { IconView(InboxChannel.of(it).icon(), 13.dp) }
                Text(InboxFormat.plain(snippet), style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.45f)),
                    maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            }
        }
        Text(InboxFormat.relative(date), style = Type.sans(11.sp, color = Palette.secondary))
    }
}

// -- Person / company detail (inbox scoped) -----------------------------------

@Composable
fun EntityInbox(target: EntityTarget) {
    val rows = remember { mutableStateOf<List<InboxConversation>?>(null) }
    val failed = remember { mutableStateOf<String?>(null) }
    val stack = remember { mutableStateOf<InboxStackModel?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) { entityInboxLoadEffect(target, rows, failed) }

    // Immersive while the card stack is shown
    if (stack.value != null) Immersive()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Page(title = "Conversations") {
            PullRefresh(onRefresh = { entityInboxLoad(target, rows, failed) }, padding = it.calculateTopPadding()) {
            LazyColumn(contentPadding = it) {
                rows.value?.forEach { c ->
                    item(c.id) { InboxRow(c, onClick = { val l = rows.value ?: emptyList(); stack.value = InboxStackModel(l, l.indexOf(c), l.size) }) }
                }
                if (rows.value == null || failed.value != null) item("status") {
                    if (rows.value == null) InboxRowsSkeleton()
                    else InboxErrorRetry(failed.value ?: "", full = true) { failed.value = null; rows.value = null; scope.launch { entityInboxLoad(target, rows, failed) } }
                }
            }
            } // PullRefresh
        }
        stack.value?.let { model ->
            InboxCardStack(model, onClose = { stack.value = null },
                onRemoved = { done -> rows.value = rows.value?.filter { it.id != done.id } },
                onRestored = { c, i -> rows.value = rows.value?.toMutableList()
                    ?.apply { add(i.coerceIn(0, size), c) } },
                onChanged = { c -> rows.value = rows.value?.map { if (it.id == c.id) c else it } })
        }
    }
}

@Composable
private fun EntityRowsSkeleton(company: Boolean) = SkeletonPulse {
    Column {
        // Ten placeholder rows; each index picks its own widths from SkelWidths, so the lines are
        // not all the same length.
        repeat(10) { i ->
            Row(Modifier.fillMaxWidth().padding(start = 22.dp, top = 9.dp, end = Metrics.gutter - 4.dp, bottom = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                if (company) SkelLogo(40.dp) else SkelAvatar(40.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    SkelLine(width = SkelWidths.name(i).times(0.85f), height = 14f)
                    SkelLine(width = SkelWidths.name(i + 2), height = 12f)
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top,
                        modifier = Modifier.padding(top = 2.dp)) {
                        SkelIcon(13.dp); SkelLine(height = 12f, fraction = SkelWidths.line(i).times(0.85f))
                    }
                }
                SkelLine(width = 28.dp, height = 11f)
            }
        }
    }
}

/** Loads the conversations with a contact or company into [rows]; a failure keeps what is shown. */
internal suspend fun entityInboxLoad(
    target: EntityTarget,
    rows: MutableState<List<InboxConversation>?>,
    failed: MutableState<String?>,
) {
    try {
        rows.value = InboxService.entityConversations(target.contactId, target.companyId)
        failed.value = null
    } catch (e: Exception) {
        // A failed refresh keeps the rows already shown. If nothing was loaded yet it sets an
        // empty list, so the skeleton is replaced by the error row.
        rows.value = rows.value ?: emptyList()
        failed.value = e.message
    }
}
