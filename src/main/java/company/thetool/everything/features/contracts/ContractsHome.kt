/*
 * Builds the contracts home screen from parts that all read and write a ContractsListStore: the
 * page bar, a pull-to-refresh list, the search box, view tabs, the layout switch, filter pills, a
 * card board or pinned table, and the received-documents section. ContractsHome loads the store
 * when it first appears and again on each pull. It hands the list content to
 * ContractsPullRefreshContent together with the table scroll state, navigation and a confirmation
 * state. Deleting goes through askDelete, which only fills that confirmation state; CConfirmHost,
 * drawn after the page, shows it and clears it when dismissed. Every filter pill toggles: tapping
 * the selected pill sets its field back to null.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableState
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PinnedTableScroll
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SkelCell
import company.thetool.everything.ui.kit.SkelColumn
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.pinnedTable
import company.thetool.everything.ui.kit.pinnedTableSkeleton
import company.thetool.everything.ui.kit.rememberPinnedTableScroll
import company.thetool.everything.ui.kit.tap

/** The contracts home (/contracts): your documents and those sent to you for signing. */
@Composable
fun ContractsHome() {
    val nav = localNav.current
    // remember keeps the reference this screen got from ContractsListStore.shared on first
    // composition; ContractsHeader reads ContractsListStore.shared too, so the search box and the
    // list go through the same accessor.
    val store = remember { ContractsListStore.shared }
    val tableScroll = rememberPinnedTableScroll()
    // A null value means no dialog is pending. askDelete fills it and the CConfirmHost dismiss
    // callback empties it.
    val confirm = remember { mutableStateOf<CConfirm?>(null) }
    // Keyed on Unit, so the load starts once when ContractsHome enters composition and not on each
    // recomposition; leaving and returning to the screen starts it again.
    LaunchedEffect(Unit) { store.load() }
    Page(
        title = "Contracts",
        actions = listOf(PageBarAction(label = "New contract", icon = Icon.plus, run = { nav.open("/contracts/new") })),
    ) { padding ->
        PullRefresh(onRefresh = { store.load() }, topInset = padding.calculateTopPadding()) {
            // ContractsPullRefreshContent returns a function, which is invoked at once with the
            // PullRefresh content receiver so the list is built inside that scope.
            ContractsPullRefreshContent(padding, tableScroll, nav, store, confirm)(this)
        }
    }
    // Sits outside Page, after it; its dismiss callback sets confirm back to null, which ends the
    // request that askDelete opened.
    CConfirmHost(confirm.value) { confirm.value = null }
}

/** Asks before deleting [doc]; a draft can still be undone for a moment afterwards. */
internal fun askDelete(store: ContractsListStore, confirm: MutableState<CConfirm?>, doc: J) {
    // Nothing is deleted here: store.delete runs only when the confirmation's action lambda is
    // invoked. A document with no "title" text is named "Untitled" in the message.
    confirm.value = CConfirm(
        "Delete contract?",
        "\u201c${doc["title"].text ?: "Untitled"}\u201d will be deleted.",
        "Delete",
    ) { store.delete(doc) }
}

/** The search box above the list. */
@Composable
internal fun ContractsHeader() {
    // The field's value is read from store.search on each composition and every edit is written
    // straight back, so the store holds the only copy of the query.
    val store = remember { ContractsListStore.shared }
    CSearchField(store.search, { store.search = it }, "Search contracts...",
        Modifier.padding(horizontal = Metrics.gutter, vertical = 8.dp))
}

@Composable
internal fun ContractsError(store: ContractsListStore) {
    // Falls back to a generic message when store.error is null.
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(store.error ?: "Couldn't load contracts.", style = Type.secondary, textAlign = TextAlign.Center)
        // Retry calls reloadLater, not the load used on first show and on pull.
        OatButton("Retry", Icon.refresh) { store.reloadLater() }
    }
}

/** All / Sent / Received. */
@Composable
internal fun ContractsViewTabs(store: ContractsListStore) {
    Row(Modifier.padding(horizontal = Metrics.gutter, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One pill per View entry, in declaration order, labelled with the entry's own name, so
        // renaming an entry changes the text the user sees.
        ContractsListStore.View.entries.forEach { v ->
            CTogglePill(v.name, selected = store.view == v, onSelect = { store.view = v })
        }
    }
}

/** The table / cards switch and the filter reset. */
@Composable
internal fun ContractsToolbar(store: ContractsListStore) {
    // The Received view shows no layout switch and no filter reset; the early return draws nothing
    // at all.
    if (store.view == ContractsListStore.View.Received) return
    Row(Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The layout goes through chooseLayout, while view, status and the filter ids are assigned
        // directly.
        CTogglePill("Table", selected = store.layout == ContractsListStore.Layout.Table,
            onSelect = { store.chooseLayout(ContractsListStore.Layout.Table) })
        CTogglePill("Cards", selected = store.layout == ContractsListStore.Layout.Kanban,
            onSelect = { store.chooseLayout(ContractsListStore.Layout.Kanban) })
        // The reset link appears only while hasFilters is true; clearFilters does the resetting.
        if (store.hasFilters) {
            Text("Clear filters", Modifier.tap { store.clearFilters() }, style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
        }
    }
}

/** Status filter pills, then a pill per linked company, contact and tag. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ContractsFilters(store: ContractsListStore) {
    FlowRow(Modifier.padding(horizontal = Metrics.gutter, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The four statuses are fixed here. Each label comes from CStatus.documentLabels, else
        // CStatus.cap. Tapping a pill selects it, and tapping it again clears it: with status
        // "sent", a tap on the sent pill sets null, while a tap on draft sets "draft".
        listOf("draft", "sent", "completed", "cancelled").forEach { s ->
            CTogglePill(CStatus.documentLabels[s] ?: CStatus.cap(s), selected = store.status == s,
                onSelect = { store.status = if (store.status == s) null else s })
        }
        // Company, contact and tag pills each set their own field, so they can be combined with a
        // status and with each other.
        store.getFilterCompanies().forEach { c ->
            CTogglePill(c.name, Icon.navCompanies, selected = store.companyId == c.id,
                onSelect = { store.companyId = if (store.companyId == c.id) null else c.id })
        }
        store.getFilterContacts().forEach { c ->
            CTogglePill(c.name, Icon.user, selected = store.contactId == c.id,
                onSelect = { store.contactId = if (store.contactId == c.id) null else c.id })
        }
        store.tags.forEach { t ->
            val id = t["id"].text ?: return@forEach
            CTogglePill(t["name"].text ?: "", selected = store.tagId == id,
                onSelect = { store.tagId = if (store.tagId == id) null else id })
        }
    }
}

/**
 * A centred note that fills the width, used for the empty and failure messages.
 */
@Composable
private fun ContractsNote(text: String) =
    Text(text, Modifier.fillMaxWidth().padding(vertical = 28.dp), textAlign = TextAlign.Center, style = Type.secondary)

@Composable internal fun NoContracts() = ContractsNote("No contracts yet. Tap + to create one.")

@Composable internal fun NoMatchingContracts() = ContractsNote("No contracts match.")

@Composable
private fun ContractsSectionTitle(text: String) =
    Text(text, Modifier.padding(horizontal = Metrics.gutter).padding(top = 16.dp, bottom = 6.dp),
        style = Type.sans(13.sp, FontWeight.SemiBold, Palette.secondary))

@Composable internal fun OwnContractsTitle() = ContractsSectionTitle("Your contracts")

@Composable internal fun ReceivedContractsTitle() = ContractsSectionTitle("Received")

/** A card per document in a column per status, side by side. */
@Composable
internal fun ContractsKanban(store: ContractsListStore, docs: List<J>, nav: AppNav) {
    // The row scrolls sideways: four columns of a fixed 240.dp each, plus 12.dp gaps and gutters,
    // which is wider than a typical phone screen.
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = Metrics.gutter, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // A document with no status counts as "draft". A status outside these four lands in no
        // column, so such a document does not appear on the board at all.
        listOf("draft", "sent", "completed", "cancelled").forEach { status ->
            val column = docs.filter { (it["status"].text ?: "draft") == status }
            Column(Modifier.width(240.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The header adds the column's count, for example the draft label followed by
                // "(3)" when three drafts match.
                Text("${CStatus.documentLabels[status] ?: CStatus.cap(status)} (${column.size})",
                    style = Type.sans(13.sp, FontWeight.SemiBold, Palette.secondary))
                // Tapping a card opens /contracts/<id>; a card whose document has no "id" text
                // does nothing when tapped.
                column.forEach { d ->
                    Column(
                        Modifier.fillMaxWidth().clip(ContinuousShape(14.dp)).background(Palette.card)
                            .tap { d["id"].text?.let { nav.open("/contracts/$it") } }.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(d["title"].text ?: "Untitled", maxLines = 2, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                        // Recipients are looked up by document id; no entry means no line, and an
                        // empty name shows the email instead.
                        store.recipients[d["id"].text]?.let { Text(it.name.ifEmpty { it.email }, maxLines = 1, style = Type.caption) }
                        // Shows the last update, falling back to the creation date when updated_at
                        // is missing.
                        Text(CDate.long(d["updated_at"].date ?: d["created_at"].date), style = Type.caption)
                    }
                }
            }
        }
    }
}

/**
 * The skeleton, the table header and each cell take their widths from this one list, so changing a
 * width here keeps all three aligned.
 */
private val contractColumns = listOf(
    SkelColumn("Status", 110.dp, SkelCell.Pill),
    SkelColumn("Recipient", 180.dp, SkelCell.Person),
    SkelColumn("Updated", 120.dp, SkelCell.Short),
)

/**
 * Uses the same 200.dp pin width as contractsTable, so the placeholder lines up with the real
 * rows.
 */
internal fun LazyListScope.contractsSkeleton(tableScroll: PinnedTableScroll) =
    pinnedTableSkeleton(tableScroll, 200.dp, contractColumns)

/** The documents as a table: the title pinned, then status, first recipient and last update. */
internal fun LazyListScope.contractsTable(
    docs: List<J>,
    store: ContractsListStore,
    tableScroll: PinnedTableScroll,
    onOpen: (J) -> Unit,
    onDelete: (J) -> Unit,
) = pinnedTable(
    docs,
    key = { it["id"].text ?: it.hashCode() },
    scroll = tableScroll,
    pinWidth = 200.dp,
    onTap = onOpen,
    onLongPress = onDelete,
    header = {
        contractColumns.forEach { c ->
            Text(c.title, Modifier.width(c.width), style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
        }
    },
    pin = { d ->
        Text(d["title"].text ?: "Untitled", maxLines = 2, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
    },
    cells = { d ->
        Row(Modifier.width(contractColumns[0].width)) { DocumentStatusPill(d["status"].text ?: "draft") }
        val r = store.recipients[d["id"].text]
        Text(r?.let { it.name.ifEmpty { it.email } } ?: "-", Modifier.width(contractColumns[1].width), maxLines = 1, style = Type.body)
        Text(CDate.long(d["updated_at"].date ?: d["created_at"].date), Modifier.width(contractColumns[2].width), style = Type.caption)
    },
)

/** The documents others sent for your signature; [title] heads the rows when given. */
internal fun LazyListScope.receivedSection(store: ContractsListStore, title: String?, open: (String) -> Unit) {
    // A null received list is treated as empty.
    val received = store.received.orEmpty()
    if (received.isEmpty()) {
        // One note item stands in for the rows; receivedUnavailable chooses the failure text over
        // the empty text.
        item { ContractsNote(if (store.receivedUnavailable) "Couldn't load received contracts." else "Nothing received yet.") }
        return
    }
    // Keys get a "received-" prefix so a received id cannot collide with a raw document id used as
    // a key by the table in the same list.
    items(received, key = { "received-" + it.id }, contentType = ReceivedSectionItems) { r ->
        Column(
            Modifier.fillMaxWidth().tap(onClick = ReceivedDocOpenAction(open, r)).padding(horizontal = Metrics.gutter, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(r.title.ifEmpty { "Untitled" }, Modifier.weight(1f), maxLines = 1, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                // Once this recipient has signed, the pill says "signed" even when the document's
                // own status, for example "sent", has not changed.
                DocumentStatusPill(if (r.recipientStatus == "signed") "signed" else r.status)
            }
            // The line shows the sender and the creation date of the received document.
            Text("From ${r.senderName} · ${CDate.long(r.createdAt)}", maxLines = 1, style = Type.caption)
        }
    }
}
