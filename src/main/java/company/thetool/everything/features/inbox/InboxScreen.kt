/*
 * Renders the unified inbox: a tab row, then either a people or companies directory or a
 * conversation feed, plus the card stack that reads and answers one conversation at a time.
 * InboxScreen turns the link's parameters into a tab and an optional conversation to open, and
 * InboxFeed keeps a FeedState for the current tab, which its search, filter panels, live workspace
 * events and pull-to-refresh reload. Opening a row, or a linked conversation once the feed holds
 * it, sets the state's stack, and InboxCardStack draws it with an InboxCard per conversation. Each
 * card loads its thread through the shared thread cache, and sends, tags and status changes flow
 * back to the feed through onChanged, remove and restore. Feed rows, person rows and company rows
 * all draw through RowBody.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.style.TextAlign
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.collectAsStateValue
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Immersive
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SkelPanelRows
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.searchPill
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.semanticsLabel
import kotlinx.coroutines.delay
import java.time.LocalDateTime
import kotlinx.coroutines.flow.map
import company.thetool.everything.data.WorkspaceBus
import company.thetool.everything.data.Dates
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive
import company.thetool.everything.features.tasks.TasksService
import kotlinx.coroutines.CancellationException

/**
 * The unified inbox (`/inbox`, `?tab=` picks the tab): a feed per channel tab, or the people /
 * companies directory; tapping a row opens the card stack, where a thread is read and answered.
 * A link into one conversation (`?thread=` or `?threadId=` for a mail thread, `?openConvo=`, or
 * `/inbox/<id>`) opens it in the stack once the feed has loaded.
 */
@Composable
fun InboxScreen(href: Href) {
    // The tab is read from the link only on first composition; because remember has no key, a
    // later href with another ?tab= does not move the selected tab. An unknown or missing tab
    // falls back to Feed.
    var tab by remember { mutableStateOf(InboxTab.of(href.param("tab")) ?: InboxTab.Feed) }
    // The tab row is handed down as the page header, so both the directory and the feed draw it
    // above their own content.
    val tabs: @Composable () -> Unit = { InboxTabs(tab) { tab = it } }
    // A mail link may use either name, with thread tried before threadId.
    val mail = href.param("thread") ?: href.param("threadId")
    // A mail parameter wins over openConvo, which wins over the path's second part. The flag is
    // true only for a mail link, so ?thread=t1 gives ("t1", true) and a bare /inbox/abc gives
    // ("abc", false).
    val opening = (mail ?: href.param("openConvo") ?: href.parts.getOrNull(1))?.let { it to (mail != null) }
    // Only the feed branch receives opening, so a conversation link is not acted on while the
    // People or Companies tab is shown.
    when (tab) {
        InboxTab.People -> EntityDirectory(DirectoryKind.People, tabs)
        InboxTab.Companies -> EntityDirectory(DirectoryKind.Companies, tabs)
        else -> InboxFeed(tab, tabs, opening)
    }
}

@Composable
private fun InboxTabs(selected: InboxTab, onSelect: (InboxTab) -> Unit) {
    // Horizontal scrolling keeps tabs past the screen's width reachable.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Tabs are drawn in the enum's declaration order.
        InboxTab.entries.forEach { t ->
            val on = t == selected
            // The selected tab swaps fill and text colours, ink on ground instead of ground on
            // ink.
            Text(t.title, style = Type.sans(13.sp, FontWeight.Medium, if (on) Palette.ground else Palette.ink),
                modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) Palette.ink else Palette.hairline)
                    .tap { onSelect(t) }.padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}

/**
 * Shows one tab's conversations with search, filters, selection actions and pull-to-refresh, and
 * hosts the compose sheet, tag picker and card stack above it.
 */
@Composable
private fun InboxFeed(tab: InboxTab, header: @Composable () -> Unit, opening: Pair<String, Boolean>? = null) {
    val scope = rememberCoroutineScope()
    // Keyed on the tab, so switching tabs builds a fresh FeedState and drops the previous tab's
    // rows and selection.
    val state = remember(tab) { FeedState(tab, scope) }
    val filterOpen = remember { mutableStateOf(false) }
    val directionOpen = remember { mutableStateOf(false) }
    // The row whose swipe actions show, and whether the feed keeps to conversations linked to records.
    val openRow = remember { mutableStateOf<String?>(null) }
    val onlyLinked = remember { mutableStateOf(false) }
    val tagOpen = remember { mutableStateOf(false) }
    val tags = remember { mutableStateOf(emptyList<InboxTag>()) }
    var composing by remember { mutableStateOf(false) }
    // The filter panel's picks (folder or label, whose turn, targets) reload the feed.
    LaunchedEffect(state, state.email, state.awaiting, state.target) { state.reload(onlyLinked = false) }
    // The workspace's statuses, which the rows' status pills name.
    LaunchedEffect(Unit) { InboxStatusBook.load() }
    // Live changes: each inbox or mail event of the workspace bus reloads the feed.
    val busTick = remember { mutableIntStateOf(0) }
    // Bus events pass through ScopeFilterFlow into BusTickCollector, which is handed the counter
    // that the reload effect below keys on.
    LaunchedEffect(Unit) { ScopeFilterFlow(WorkspaceBus.events).collect(BusTickCollector(busTick)) }
    // A tick of zero means no event has arrived yet; skipping it leaves the first load to the
    // filter effect above instead of loading twice. Unlike that effect, this reload passes the
    // current onlyLinked value.
    LaunchedEffect(state, busTick.intValue) { if (busTick.intValue > 0) state.reload(onlyLinked.value) }
    // On the Email tab the mailbox searches on the server: the typed text goes into its filters a
    // moment after typing stops.
    if (tab == InboxTab.Inbox) LaunchedEffect(state, state.search.value) {
        // Each keystroke restarts this effect and cancels the delay, so typing "acme" quickly
        // writes the search into the filters only once, 300 ms after the last key.
        delay(300)
        // state.email is a key of the reload effect above, so once the screen recomposes with the
        // new filters that effect reloads the mailbox with the typed search.
        state.email = state.email.copy(search = state.search.value)
    }
    // Rows are null until the first load returns and are treated as empty here.
    val list = state.filtered(state.rows ?: emptyList())
    // A linked conversation (by its id or thread) opens once the feed has it; a mail thread the feed
    // doesn't hold opens on its own, named by the thread's counterpart as its mailbox row is.
    val opened = remember(opening) { mutableStateOf(false) }
    // Keyed on rows as well as the link, so this runs again after every load or page; that is how
    // a conversation further down is reached page by page.
    LaunchedEffect(opening, state.rows) {
        // Without a link there is nothing to open.
        val (id, isMail) = opening ?: return@LaunchedEffect
        // Once a link has opened, later row reloads must not reopen it after the user has closed
        // the stack.
        if (opened.value) return@LaunchedEffect
        // Null rows mean the feed is still loading; this run ends and the next rows change runs it
        // again.
        val loaded = state.filtered(state.rows ?: return@LaunchedEffect)
        // Matching conversationRef as well as id lets a thread id find its mailbox row.
        val found = loaded.firstOrNull { it.id == id || it.conversationRef == id }
        // A conversation past the loaded pages is looked for on the next one; its rows come back here.
        if (found == null && !isMail && !state.reachedEnd) return@LaunchedEffect state.loadMore(false)
        // Fetched before the link counts as opened, so a feed reload meanwhile starts it again.
        val mailThread = if (found == null && isMail) runCatching { InboxService.mailThread(id) }.getOrNull()
            ?: InboxConversation(id = id, channelRaw = "email", conversationRefRaw = id) else null
        // runCatching also catches the cancellation thrown when a rows change restarts this effect
        // mid-fetch, which would yield the fallback conversation; checking isActive stops that
        // cancelled run from marking the link opened or opening anything.
        if (!isActive) return@LaunchedEffect
        // Set before opening so the effect's next run, triggered by later row changes, returns
        // early.
        opened.value = true
        // The found row opens within the loaded list, so the stack can move to its neighbours.
        if (found != null) state.open(found, loaded)
        else if (mailThread != null) state.stack = InboxStackModel(listOf(mailThread), 0, 1)
    }
    // Immersive is composed only while a stack is open.
    if (state.stack != null) Immersive()
    Box(Modifier.fillMaxSize()) {
        // The page bar's edit action opens the new email sheet drawn further down.
        Page(title = "Inbox", actions = listOf(PageBarAction("New email", icon = Icon.edit) { composing = true })) { pad ->
            Column(Modifier.fillMaxSize().padding(top = pad.calculateTopPadding())) {
                header()
                Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The search pill takes the row's leftover width beside the direction and
                    // filter buttons.
                    Row(Modifier.weight(1f).height(40.dp).searchPill().padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        IconView(Icon.search, 15.dp, tint = Palette.secondary)
                        // The text lives in state.search; on the Email tab the debounce above also
                        // copies it into the server filters.
                        PlainField(state.search.value, { state.search.value = it }, placeholder = "Search", modifier = Modifier.weight(1f))
                    }
                    // Whose mail the mailbox lists (Email tab): everyone's, internal, prospects' or customers'.
                    if (tab == InboxTab.Inbox) Box(Modifier.semanticsLabel("Direction").tap { directionOpen.value = true }) {
                        // DirectionIconContent returns a composable, which is invoked here to draw
                        // the icon for the current direction.
                        DirectionIconContent(state.email)()
                        AnchoredPanel(directionOpen.value, { directionOpen.value = false }, width = 220.dp) {
                            // The first value of each pair is stored as the filter's direction and
                            // compared against it to check the current choice.
                            listOf("all" to "All mail", "internal" to "Internal", "prospects" to "Prospects", "customers" to "Customers").forEach { (id, name) ->
                                MenuRow(name, checked = state.email.direction == id) { directionOpen.value = false; state.email = state.email.copy(direction = id) }
                            }
                        }
                    }
                    // Folders and labels (Email tab), whose turn and targets (the other tabs).
                    Box(Modifier.tap { filterOpen.value = true }) {
                        // The filter circle shows the current email filters, and the panel beside
                        // it opens while filterOpen is true.
                        FilterToolCircle(state.email)
                        FeedFilterPanel(filterOpen, state, tab)
                    }
                }
                // With rows picked (their faces, on the All tab): star the chats, tag the mail threads.
                Row(Modifier.padding(horizontal = 20.dp, vertical = 4.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The count text is built from the filtered list, so it follows the search and
                    // filters.
                    Text(state.countText(list), Modifier.weight(1f), style = Type.sans(12.sp, color = Palette.secondary))
                    // Selection actions appear only while rows are picked, and Star and Tag only
                    // when the picked rows include targets for them.
                    if (state.selected.isNotEmpty()) {
                        if (state.starTargets.isNotEmpty()) SelectionAction("Star") { state.starSelected() }
                        // loadTags receives both the tag list and the open flag, so the picker is
                        // opened from the coroutine.
                        if (state.tagTargets.isNotEmpty()) SelectionAction("Tag") { scope.launch { loadTags(tags, tagOpen) } }
                        // Clearing replaces the set, which removes the selection actions.
                        SelectionAction("Clear") { state.selected = emptySet() }
                    }
                }
                // The weight gives the list all height left below the header rows; refreshing
                // reloads with the current onlyLinked value.
                PullRefresh(onRefresh = { reloadFeed(state, onlyLinked) }, modifier = Modifier.weight(1f)) {
                    FeedPullContent(state, tab, openRow, onlyLinked, PaddingValues())
                }
            }
        }
        // Drawn outside the Page, so the picker overlays the whole feed.
        TagPickerContent(state, scope, tagOpen, tags)
        // The sheet's close callback clears composing, as dismissing does.
        if (composing) StandardSheet(onDismiss = { composing = false }) { InboxNewEmail { composing = false } }
        // The stack draws over the page. Its callbacks route removals, restores and conversation
        // changes back into the feed state, and loadMore asks the feed for its next page, then
        // hands back the filtered rows as they then stand.
        state.stack?.let { model ->
            InboxCardStack(model, onClose = { state.stack = null },
                onRemoved = { state.remove(it) }, onRestored = { c, i -> state.restore(c, i) }, onChanged = { state.replace(it) },
                loadMore = { state.loadMore(false); state.filtered(state.rows ?: emptyList()) })
        }
    }
}

/**
 * A text button in the accent colour used for the selection actions.
 */
@Composable
private fun SelectionAction(label: String, onClick: () -> Unit) =
    Text(label, Modifier.tap { onClick() }, style = Type.sans(12.sp, FontWeight.Medium, Palette.accent))

/** A new email: recipients (separated by commas), subject and message, sent through [sendEmail]. */
@Composable
private fun InboxNewEmail(close: () -> Unit) {
    // The scope outlives a single tap, so a send keeps running after the button recomposes.
    val scope = rememberCoroutineScope()
    val to = remember { mutableStateOf("") }
    val subject = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val recipients = to.value.split(',', ' ', ';').map { it.trim() }.filter { it.contains('@') }
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SheetHeader("New email", close)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            PlainField(to.value, { to.value = it }, placeholder = "To", modifier = Modifier.fillMaxWidth())
            PlainField(subject.value, { subject.value = it }, placeholder = "Subject", modifier = Modifier.fillMaxWidth())
            PlainField(body.value, { body.value = it }, placeholder = "Message", modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp))
            // Sending needs at least one address and no send in progress.
            val ready = recipients.isNotEmpty() && !sending.value
            // Sending is set before the launch so the button reads "Sending..." and greys out;
            // sendEmail receives both the sending state and close.
            Text(if (sending.value) "Sending..." else "Send email",
                Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(if (ready) Palette.ink else Palette.hairline)
                    .tap { if (ready) { sending.value = true; scope.launch { sendEmail(recipients, close, subject, body, sending) } } }
                    .padding(vertical = 12.dp),
                style = Type.sans(15.sp, FontWeight.SemiBold, if (ready) Palette.ground else Palette.secondary), textAlign = TextAlign.Center)
        }
    }
}

/** One conversation row: face, name, snippet, channel and time; unread rows are bold. A long press runs [onHold]. */
@Composable
fun InboxRow(c: InboxConversation, highlighted: Boolean = false, onHold: (() -> Unit)? = null, onClick: () -> Unit) = LitRow(highlighted) {
    // A long press runs onHold when given, while a plain tap runs onClick.
    RowBody(c, Modifier.tap(onHold = onHold) { onClick() }) {
        // The face falls back from the contact's image to the company logo, then to the sender's
        // logo.
        Avatar(name = c.displayName, imageUrl = c.contactImageUrl ?: c.companyLogoUrl ?: c.senderLogoUrl, size = 36.dp)
    }
}

/**
 * A conversation row whose taps [modifier] carries. In the feed ([feedMode]) the face toggles the
 * row's selection ([onToggleSelect]; a [selected] row shows a check); a set status shows as a pill,
 * which [onSetStatus] clears.
 */
@Composable
fun InboxRow(
    convo: InboxConversation,
    modifier: Modifier,
    feedMode: Boolean = false,
    selected: Boolean = false,
    onToggleSelect: (() -> Unit)? = null,
    onSetStatus: ((String?) -> Unit)? = null,
) {
    // Read as state, so the pill names its status once the workspace's statuses are in.
    val statuses = InboxStatusBook.statuses.collectAsStateValue()
    // A pill exists only when the conversation has a status id. Its name comes from the loaded
    // statuses, else from InboxStatusBook.label, and tapping it calls onSetStatus with null.
    val status = convo.statusId?.let { id -> (statuses.firstOrNull { it.id == id }?.name ?: InboxStatusBook.label(id)) to { onSetStatus?.invoke(null); Unit } }
    RowBody(convo, modifier, status = status) {
        // Only in feed mode with a toggle callback does the face take its own taps; otherwise taps
        // reach the row's modifier.
        val face = Modifier.then(if (feedMode && onToggleSelect != null) Modifier.tap { onToggleSelect() } else Modifier)
        Box(face) {
            // A selected row replaces its avatar with an accent circle holding a check.
            if (selected) Box(Modifier.size(36.dp).clip(CircleShape).background(Palette.accent), contentAlignment = Alignment.Center) {
                IconView(Icon.check, 16.dp, tint = Palette.ground)
            } else Avatar(name = convo.displayName, imageUrl = convo.contactImageUrl ?: convo.companyLogoUrl ?: convo.senderLogoUrl, size = 36.dp)
        }
    }
}

/** [InboxRow] for a person's or company's conversations. */
@Composable
fun InboxRow(conversation: InboxConversation, modifier: Modifier) = InboxRow(convo = conversation, modifier = modifier)

/** The conversation list's loading rows. */
@Composable
fun InboxSkeleton() = InboxRowsSkeleton()

@Composable
private fun RowBody(c: InboxConversation, modifier: Modifier, status: Pair<String, () -> Unit>? = null, face: @Composable () -> Unit) {
    // The caller's modifier sits before the padding, so the row's tap area covers the padded space
    // too.
    Row(Modifier.fillMaxWidth().then(modifier).padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        face()
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                IconView(c.channel.icon(), 13.dp)
                // The weighted name ellipsizes at one line, so the star, pill and time keep their
                // room; unread rows are bold.
                Text(c.displayName, Modifier.weight(1f), style = Type.sans(14.sp, if (c.isUnread) FontWeight.Bold else FontWeight.Medium, Palette.ink),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // isStarred is compared to true because it may be null.
                if (c.isStarred == true) IconView(Icon.star, 12.dp, tint = InboxMetrics.star)
                // The pill is the only tappable part of the row that clears a status.
                status?.let { (name, clear) ->
                    Text(name, Modifier.clip(RoundedCornerShape(50)).background(Palette.hairline).tap { clear() }.padding(horizontal = 6.dp, vertical = 1.dp),
                        style = Type.sans(10.sp, FontWeight.Medium, Palette.ink))
                }
                // A missing time is passed as an empty string.
                Text(InboxFormat.relative(c.lastMessageAt ?: ""), style = Type.sans(11.sp, color = Palette.secondary))
            }
            c.subject?.let { Text(it, style = Type.sans(13.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // When senderPrefix gives a name, the snippet reads "name: text".
            val prefix = c.senderPrefix(null)?.let { "$it: " } ?: ""
            // The snippet is passed through InboxFormat.plain and capped at two lines.
            Text(prefix + InboxFormat.plain(c.snippet ?: ""), style = Type.sans(12.sp, color = Palette.secondary),
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A list row's ground, lit while the row is selected or focused. */
@Composable
fun LitRow(lit: Boolean, content: @Composable () -> Unit) {
    // The whole row's background switches, so the highlight spans the full width.
    Box(Modifier.fillMaxWidth().background(if (lit) Palette.hairline else Palette.ground)) { content() }
}

/**
 * Six skeleton rows in the feed layout.
 */
@Composable
fun InboxRowsSkeleton() = SkelPanelRows(6, feed = true)

/** A failed load: the message and a retry; [full] centres it in the page's space. */
@Composable
fun InboxErrorRetry(message: String, full: Boolean = false, onRetry: () -> Unit) {
    // full gives 64dp of vertical padding instead of 16dp, placing the message lower in a page's
    // empty space.
    Column(Modifier.fillMaxWidth().padding(vertical = if (full) 64.dp else 16.dp, horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty message still shows generic text, so the retry never stands alone.
        Text(message.ifEmpty { "Something went wrong." }, style = Type.sans(14.sp, color = Palette.secondary))
        Text("Retry", Modifier.tap { onRetry() }.padding(8.dp), style = Type.sans(14.sp, FontWeight.Medium, Palette.accent))
    }
}

/**
 * A person without a name is shown by email.
 */
@Composable
internal fun InboxAvatar(p: InboxPerson) = Avatar(name = p.name ?: p.email, imageUrl = p.imageUrl, size = 36.dp)

/**
 * This variant draws a square avatar from a name and logo.
 */
@Composable
internal fun InboxAvatar(name: String, logo: String?) = Avatar(name = name, imageUrl = logo, size = 36.dp, square = true)

/**
 * One conversation in the card stack: its header, the thread (cached or fetched; marked read when
 * it comes to the front) and the reply composer.
 */
@Composable
fun InboxCard(
    card: InboxConversation, warm: Boolean, front: Boolean, onTrash: () -> Unit, onMarkUnread: () -> Unit,
    onChanged: (InboxConversation) -> Unit = {},
) {
    // One scope per card carries its retries, sends and message actions.
    val scope = rememberCoroutineScope()
    // Seeded from the shared cache and keyed by card id, so a cached conversation shows at once
    // and a different card starts from its own entry.
    val threadState = remember(card.id) { mutableStateOf(InboxThreadCache.threads[card.id]) }
    val failedState = remember(card.id) { mutableStateOf<String?>(null) }
    val thread by threadState
    val failed by failedState
    // Messages sent from this card are kept apart and appended after the thread's.
    var sent by remember(card.id) { mutableStateOf(emptyList<InboxMessage>()) }
    var draft by remember(card.id) { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Keyed on whether the card is front or warm, so a warm card loads its thread before it
    // reaches the front; a card that already has one loads nothing.
    LaunchedEffect(card.id, front || warm) {
        if (!(front || warm) || thread != null) return@LaunchedEffect
        loadConversation(card, threadState, failedState, showLoading = false)
        // thread reads threadState, so this sees what loadConversation stored and caches it for
        // the next time the card appears.
        thread?.let { InboxThreadCache.threads[card.id] = it }
    }
    // Marking read happens when an unread card comes to the front; failures are swallowed by
    // runCatching.
    LaunchedEffect(card.id, front) { if (front && card.isUnread) runCatching { InboxService.markRead(card) } }
    // While in front, a live change to this conversation reloads its thread.
    LaunchedEffect(card.id, front) {
        // Only the front card listens; the event payload is dropped and each matching event
        // reloads through the collector, which stops when the card leaves the front.
        if (front) ConversationFilteredFlow(WorkspaceBus.events, card).map { }.collect(ConversationCardLoadCollector(true, card, threadState, failedState))
    }
    // The shown list is the loaded thread followed by this card's sends.
    val messages = (thread?.messages ?: emptyList()) + sent
    // A long thread shows its newest messages, and earlier ones fifty at a time.
    val shownCount = remember(card.id) { mutableIntStateOf(50) }
    // With 120 messages and 50 shown, first is 70; one tap on Earlier makes it 20, and a second
    // makes it 0, since maxOf keeps it from going negative.
    val first = maxOf(0, messages.size - shownCount.intValue)
    // The read, delivered or seen mark under the newest outbound message it applies to.
    val receipt = MessageReceipts.label(messages, card.channel, (thread?.context?.get("peerSeenAt") as? String)?.let { Dates.parse(it) })
    val listState = rememberLazyListState()
    // The shown messages' reply runs and quoted originals, a quote's jump, and the actions that patch the thread.
    val shown = messages.drop(first)
    // Positions are computed over the shown messages, so runs[i] lines up with shown[i].
    val runs = ReplyRun.positions(shown, card.channel) { false }
    // Originals are found across all messages, so a reply can show a quote whose original is
    // hidden above the cut.
    val originals = ReplyRun.originals(messages)
    val jump = messageScroller(shown, scope, listState)
    // Actions are kept per card, but their callbacks below are reassigned each composition so they
    // act on the current thread.
    val actions = remember(card.id) { MessageActions(card, scope) }
    // mutate rewrites the one message with the given id and leaves the rest of the thread as it
    // was.
    actions.mutate = { id, f -> threadState.value = threadState.value?.let { t -> t.copy(messages = t.messages.map { if (it.id == id) f(it) else it }) } }
    actions.refresh = { reloadConversation(card, threadState, failedState) }
    actions.context = { thread?.context.orEmpty() }
    // The index targets the newest message: with an Earlier item at index 0, 120 messages and
    // first 70, it is 50, the last of 50 shown rows; with first 0 it is the shown count minus one.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - first - if (first > 0) 0 else 1) }
    // imePadding lifts the composer above the keyboard.
    Column(Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 8.dp).clip(RoundedCornerShape(24.dp)).background(Palette.ground).imePadding()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Avatar(name = card.displayName, imageUrl = card.contactImageUrl ?: card.companyLogoUrl, size = 40.dp)
            Column(Modifier.weight(1f)) {
                Text(card.displayName, style = Type.sans(16.sp, FontWeight.SemiBold, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                (thread?.subject ?: card.subject ?: card.companyName)?.let {
                    Text(it, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Mark as unread is offered on every channel, but trash only for email.
            IconView(Icon.eyeOff, 18.dp, "Mark as unread", Palette.secondary, Modifier.tap { onMarkUnread() })
            if (card.channel == InboxChannel.Email) IconView(Icon.trash, 18.dp, "Move to trash", Palette.secondary, Modifier.tap { onTrash() })
        }
        InboxCardChips(card, onChanged)
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // While no thread is loaded, a failure shows a retry and otherwise a skeleton.
            if (thread == null) item("loading") { failed?.let { InboxErrorRetry(it) { scope.launch { reloadConversation(card, threadState, failedState) } } } ?: ConversationItemSkeleton(card) }
            // Each tap reveals fifty more earlier messages.
            if (first > 0) item("earlier") { EarlierMessagesButton(first) { shownCount.intValue += 50 } }
            // Keys are message ids, so ids must be distinct across the thread and the sent list.
            items(shown.size, key = { shown[it].id }) { i ->
                val m = shown[i]
                // Only the message whose id the receipt names gets its label; the jump callback is
                // run only for a String id.
                messageBubbleContent(m, card.channel, receipt?.takeIf { it.first == m.id }?.second, runs[i],
                    m.replyTo?.targetId?.let { originals[it] }, actions) { id -> (id as? String)?.let(jump) }
            }
        }
        // Only the front card gets a composer. enabled is true while no thread is loaded, but then
        // onSendText returns before clearing the draft.
        if (front) InboxComposerBar(
            convo = card, thread = thread, draft = draft, onDraft = { draft = it }, focus = focus,
            enabled = thread?.reply?.disabledReason == null, onFocus = {},
            onSendText = { text ->
                val t = thread ?: return@InboxComposerBar
                draft = ""
                scope.launch {
                    // The draft is cleared before sending; success appends the reply, drops the
                    // cached thread and updates the feed row, while failure restores the text and
                    // shows a toast.
                    runCatching { InboxService.send(text, card, t) }
                        // The feed's row reads the reply as its last word (the user's), and when it went.
                        .onSuccess { sent = sent + it; InboxThreadCache.threads.remove(card.id); onChanged(card.copy(snippet = it.text, lastMessageAt = it.sentAt, lastSenderIsOutbound = true, lastSenderUserId = null)) }
                        .onFailure { draft = text; Toasts.error(it.message ?: "Didn't send") }
                }
            },
            // The cached thread no longer holds the newest message: reopening fetches it again; the feed's row reads it, as a text reply's.
            onDelivered = { sent = sent + it; InboxThreadCache.threads.remove(card.id); onChanged(card.copy(snippet = it.text, lastMessageAt = it.sentAt, lastSenderIsOutbound = true, lastSenderUserId = null)) },
        )
    }
}

/**
 * The card's chips: its channel, status and tags, and the pickers that tag the conversation
 * (creating a tag by name) or enroll its person in a sequence.
 */
@Composable
private fun InboxCardChips(card: InboxConversation, onChanged: (InboxConversation) -> Unit) {
    // The tag and sequence lists start empty and are filled only when their chips are tapped.
    val scope = rememberCoroutineScope()
    val statuses = InboxStatusBook.statuses.collectAsStateValue()
    val tags = remember { mutableStateOf(emptyList<InboxTag>()) }
    val sequences = remember { mutableStateOf(emptyList<PickerOption>()) }
    var tagOpen by remember { mutableStateOf(false) }
    var sequenceOpen by remember { mutableStateOf(false) }
    var taskOpen by remember { mutableStateOf(false) }
    // A chip takes taps only when given an onClick; the others are labels.
    @Composable
    fun chip(onClick: (() -> Unit)? = null, content: @Composable () -> Unit) = Row(
        Modifier.clip(RoundedCornerShape(50)).background(Palette.hairline).then(if (onClick != null) Modifier.tap { onClick() } else Modifier)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The channel chip is always shown, the status chip only with a status, then one chip per
        // tag.
        chip { ChannelChip(card) }
        if (card.statusId != null) chip { StatusChip(statuses, card) }
        card.tags.orEmpty().forEach { t -> chip { TagChip(t) } }
        // Tagging is offered only for email conversations; the picker opens at once while its tags
        // load.
        if (card.channel == InboxChannel.Email) chip({ tagOpen = true; scope.launch { fetchTags(tags) } }) { ChipText("+ Tag") }
        // Sequences need the conversation's contact; load failures other than cancellation show a
        // toast.
        card.contactId?.let { chip({ sequenceOpen = true; scope.launch { runCatching { loadSequences(sequences) }.onFailure { if (it !is CancellationException) Toasts.error(it.message ?: "Couldn't load sequences") } } }) { ChipText("+ Sequence") } }
        if (card.contactId != null) chip({ taskOpen = true }) { ChipText("+ Task") }
    }
    // The task sheet also needs the contact id, so it never opens for a conversation without one.
    card.contactId?.let { id -> if (taskOpen) StandardSheet(onDismiss = { taskOpen = false }) { InboxTaskSheet(card, id) { taskOpen = false } } }
    // Nothing is preselected, and a pick is matched back to the loaded tag by id before it is
    // applied; a typed name creates a new tag.
    GlassPicker(tagOpen, { tagOpen = false }, tags.value.map { PickerOption(it.id, it.name, statusDot(it.color)) }, emptySet(),
        label = "tag", allowCreate = true,
        onPick = { o -> tagOpen = false; tags.value.firstOrNull { it.id == o.id }?.let { applyTag(card, it, onChanged, scope) } },
        onCreate = { name -> tagOpen = false; scope.launch { createNamedTag(name, card, onChanged, scope, tags) } })
    // Enrolling uses the contact id read again at pick time and runs in the chips' scope.
    GlassPicker(sequenceOpen, { sequenceOpen = false }, sequences.value, emptySet(), label = "sequence",
        onPick = { o -> sequenceOpen = false; card.contactId?.let { id -> scope.launch { enrollOption(o, id) } } })
}

/** A task for the conversation's person: its type, who does it, notes and when it is due, made through [submitInboxTask]. */
@Composable
private fun InboxTaskSheet(convo: InboxConversation, contactId: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Email conversations default to a reply_email task, others to custom.
    val type = remember { mutableStateOf(if (convo.channel == InboxChannel.Email) "reply_email" else "custom") }
    val typeOpen = remember { mutableStateOf(false) }
    val notes = remember { mutableStateOf("") }
    val hasDue = remember { mutableStateOf(false) }
    // The due time defaults to nine o'clock tomorrow, with seconds and nanos cleared; it applies
    // only once hasDue is turned on.
    val due = remember { mutableStateOf(LocalDateTime.now().plusDays(1).withHour(9).withMinute(0).withSecond(0).withNano(0)) }
    val assignee = remember { mutableStateOf<String?>(null) }
    val assigneeOpen = remember { mutableStateOf(false) }
    val members = remember { mutableStateOf(emptyList<PickerOption>()) }
    // Team members load once when the sheet opens and become person options for the assignee
    // picker.
    LaunchedEffect(Unit) {
        members.value = TasksService.members().map { PickerOption(it.userId, it.name, avatarUrl = it.profile?.avatarUrl, isPerson = true) }
    }
    val saving = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SheetHeader("New task", onDismiss)
        Row(Modifier.padding(horizontal = 16.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each of these returns a composable, which is invoked here to draw it in the row.
            InboxTaskSheetContact(convo.displayName, convo)()
            InboxTaskSheetTypeContent(type, typeOpen)()
            InboxTaskSheetAssigneeContent(members, assignee, assigneeOpen)()
        }
        PlainField(notes.value, { notes.value = it }, placeholder = "Notes", modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).heightIn(min = 72.dp))
        Box(Modifier.padding(horizontal = 16.dp)) { InboxTaskDueRow(hasDue, due) }
        // Creating is blocked only while a save is in progress; submitInboxTask gets the saving
        // state with the other fields.
        val ready = !saving.value
        Text(if (saving.value) "Creating..." else "Create task",
            Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(50)).background(if (ready) Palette.ink else Palette.hairline)
                .tap { if (ready) { saving.value = true; scope.launch { submitInboxTask(contactId, convo, onDismiss, type, notes, hasDue, due, assignee, saving) } } }
                .padding(vertical = 12.dp),
            style = Type.sans(15.sp, FontWeight.SemiBold, if (ready) Palette.ground else Palette.secondary), textAlign = TextAlign.Center)
    }
}

