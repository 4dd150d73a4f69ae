/*
 * Draws the docs feature: the tree of all pages, one page's block editor, and the sheets they
 * open. The editor's content lives in a DocEditorStore keyed on the page id. The screen loads that
 * store, refreshes its page links when the phase or the service's saves counter changes, and
 * disposes of it with the screen. Loads go through DocsService and write either the result or an
 * error message into the given states, and the screens read those states to choose between
 * loading, failure and content. Each block is a text field whose edits, splits and merges go to
 * the store, which moves focus by bumping its focus nonce.
 */
package company.thetool.everything.features.docs

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.meetings.copyText
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.SwipeAction
import company.thetool.everything.ui.kit.SwipeRow
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

// The docs screens: `/docs` and `/docs/all` (the pages tree), `/docs/home` and `/docs/<uuid>` (a page).

/** The sheets a page opens. */
enum class DocSheet { Icon, Share, Move, Trash, Comments }

/**
 * Each of these setters writes v straight into the given state, with no check.
 */
internal fun setSheet(state: MutableState<DocSheet?>, v: DocSheet?) { state.value = v }
/**
 * Opening a page goes through OpenDocAction, the same path that the tree rows and the breadcrumbs
 * use.
 */
internal fun openPage(nav: AppNav, id: String) = OpenDocAction(nav)(id)
internal fun setMovingRow(state: MutableState<String?>, v: String?) { state.value = v }
internal fun setBlockMenu(state: MutableState<String?>, v: String?) { state.value = v }
internal fun setSelection(state: MutableState<Pair<Int, Int>?>, v: Pair<Int, Int>?) { state.value = v }

/**
 * DocBlockField already passes start and end in order, so the pair is stored exactly as given.
 */
internal fun selectionHandler(selection: MutableState<Pair<Int, Int>>): (Int, Int) -> Unit = { s, e -> selection.value = s to e }
internal fun imageOpener(nav: AppNav): (String) -> Unit = { src -> nav.open(src) }
/**
 * Opening the menu only writes the block's id. DocEditorScreen shows the block menu sheet while
 * that string is not empty.
 */
internal fun menuOpener(block: DocBlock, blockMenu: MutableState<String>): () -> Unit = { blockMenu.value = block.id }

/** The hint an empty block shows. */
internal fun placeholderFor(store: DocEditorStore, block: DocBlock): String? = when {
    // The cases are tried from the top. Any text beats every hint, headings and task lists beat
    // the plain list hint, and "Type something" shows only on a focused plain block. For example,
    // an empty level-2 heading shows "Heading 2" whether or not it has focus.
    !block.isEmptyText -> null
    block.kind.headingLevel != null -> "Heading ${block.kind.headingLevel}"
    block.list?.kind == DocListKind.Task -> "To-do"
    block.isListItem -> "List"
    store.focusId == block.id -> "Type something"
    else -> null
}

/** Loads the pages tree (the home page's id and every page) into the given states. */
suspend fun loadDocs(homeId: MutableState<String>, docs: MutableState<List<DocListing>>, failure: MutableState<String>) {
    try {
        // A missing home id is stored as an empty string. The tree screen reads that as no home,
        // and its New page action then does nothing.
        homeId.value = DocsService.homeId().orEmpty()
        // The listing is fetched only after the home id. If it fails, homeId keeps its new value
        // while docs keeps the old list.
        docs.value = DocsService.index()
        // The failure is cleared only once both calls succeed, so an old message stays until a
        // full reload works.
        failure.value = ""
    } catch (e: Exception) {
        // An error without a message shows the fixed fallback text.
        failure.value = e.message ?: "Couldn't load docs"
    }
}

/** Loads the trash into [items]. */
internal suspend fun docTrashSheetLoad(items: MutableState<List<DocTrashItem>?>, failure: MutableState<String?>) {
    // The list is set only on success; a failure leaves it as it was. The sheet shows the error
    // only while no list has loaded.
    try { items.value = DocsService.trash(); failure.value = null }
    catch (e: Exception) { failure.value = e.message ?: "Couldn't load the trash" }
}

/** A page icon: emoji, image, app logo or a generic page glyph. */
@Composable
fun DocIconView(icon: String?, size: Dp) {
    // DocIcon.of sorts the raw icon string into a kind. An emoji is drawn as text at 0.9 of the
    // size in sp, so 16dp gives a 14.4sp glyph. Any other result falls back to the docs glyph.
    when (val i = DocIcon.of(icon)) {
        is DocIcon.Emoji -> Text(i.value, style = Type.sans((size.value * 0.9f).sp))
        is DocIcon.Image -> RemoteImage(i.src, Modifier.size(size).clip(ContinuousShape(4.dp)))
        else -> IconView(Icon.navDocs, size, tint = Palette.secondary)
    }
}

/** A task's stage: an empty, half or full circle. */
@Composable
fun DocStageMarker(status: DocTaskState, size: Dp) {
    // Fill alphas of 0, 0.35 and 1 give the empty, half and full looks. The when is exhaustive, so
    // a new task state has to be added here before this compiles.
    val fill = when (status) {
        DocTaskState.NotStarted -> Palette.ink.copy(alpha = 0f)
        DocTaskState.InProgress -> Palette.ink.copy(alpha = 0.35f)
        DocTaskState.Complete -> Palette.ink
    }
    // The outer circle is ink at 18% alpha, and the 2dp padding leaves it showing as a ring around
    // the inner fill.
    Box(Modifier.size(size).clip(CircleShape).background(Palette.ink.copy(alpha = 0.18f)).padding(2.dp)) {
        Box(Modifier.fillMaxSize().clip(CircleShape).background(fill))
    }
}

/** `/docs` lands on the home page; `/docs/all` ([endTool]) lists every page as a tree. */
@Composable
fun DocsEntry(endTool: Boolean) {
    // Only the flag picks the screen. Both page screens reuse DocEditorScreen, with null standing
    // for the home page.
    if (endTool) DocsAllScreen() else DocHome()
}

/** The workspace's home page. */
@Composable
fun DocHome() = DocEditorScreen(null)

/** One page by id. */
@Composable
fun DocPage(docId: String) = DocEditorScreen(docId)

/** Every page as a tree under its parent, with search, new page and trash. */
@Composable
private fun DocsAllScreen() {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // An empty homeId means the home is not loaded or there is none. The New page action checks it
    // before creating.
    val homeId = remember { mutableStateOf("") }
    val docs = remember { mutableStateOf<List<DocListing>>(emptyList()) }
    val failure = remember { mutableStateOf("") }
    // Set while a create runs; the New page action does nothing while it is set.
    val creating = remember { mutableStateOf(false) }
    // The ids of the pages whose children show. Any page not in the set shows collapsed.
    val expanded = remember { mutableStateOf(setOf<String>()) }
    val query = remember { mutableStateOf("") }
    var trashOpen by remember { mutableStateOf(false) }
    // The row whose swipe actions show, and why a move to the home page failed (its toast says so).
    val openRow = remember { mutableStateOf<String?>(null) }
    val moveFailure = remember { mutableStateOf<String?>(null) }
    // Both actions are remembered once, so they keep the first scope and states they were given.
    // All of those are themselves remembered, so they stay the same objects.
    val moveHome = remember { MoveHomeItemAction(scope, homeId, docs, moveFailure) }
    val delete = remember { DeleteItemAction(scope, docs) }
    // The pages as the search rows keep them (null before a load): the same list.
    val searchDocs = remember {
        // A view over docs, not a copy. Reading gives the current list, and writing null stores an
        // empty list.
        object : MutableState<List<DocListing>?> {
            override var value: List<DocListing>? get() = docs.value; set(v) { docs.value = v.orEmpty() }
            override fun component1() = value
            override fun component2(): (List<DocListing>?) -> Unit = { value = it }
        }
    }
    // Keyed on the service's saves counter, so the tree loads on first show and again whenever
    // that counter changes.
    LaunchedEffect(DocsService.saves.intValue) { loadDocs(homeId, docs, failure) }
    val actions = listOf(
        PageBarAction("New page", Icon.plus, onClick = {
            if (homeId.value.isNotEmpty() && !creating.value) CreateDocPageAction(scope, homeId, docs, nav, failure, creating)()
        }),
        PageBarAction("Trash", Icon.trash, onClick = { trashOpen = true }),
    )
    Page(title = "Docs", actions = actions) { pad ->
        PullRefresh({ docsTreeScreenReload(homeId, docs, failure) }) {
            val list = docs.value
            // Children are grouped by parent id on every composition. The null key holds the pages
            // that have no parent.
            val children = list.groupBy { it.parentId }
            // Only a trimmed, non-empty query switches to search, which hides the home row and the
            // tree and lists the matches instead.
            val q = query.value.trim()
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = pad.calculateTopPadding() + 8.dp, bottom = 120.dp),
            ) {
                item { DocsSearchItem(query) }
                if (q.isEmpty()) item(key = "home") { HomeItem(nav).run { invoke() } }
                // The error row shows only while no pages are listed, so a failed reload over a
                // tree that has already loaded shows nothing here.
                if (failure.value.isNotEmpty() && list.isEmpty()) item { DocsFailureItem(failure) }
                // A search lists the matching pages as the search sheet's rows (move home, delete with undo).
                val found = if (q.isNotEmpty()) list.filter { it.displayTitle.contains(q, ignoreCase = true) } else emptyList()
                // Search rows are keyed by page id, and a tap opens the page that the row passes
                // back.
                items(found.size, key = { found[it].id }, contentType = ItemTypeLookup(NullItemKey, found)) { DocSearchSheetItem(found, openRow, scope, searchDocs) { OpenDocAction(nav)(it.id) }(this, it) }
                val rows: List<Pair<DocListing, Int>> = if (q.isNotEmpty()) {
                    emptyList()
                } else {
                    // A page counts as a root when it has no parent, sits directly under home, or
                    // has a parent that is not in the list, so it still appears somewhere in the
                    // tree.
                    val top = list.filter { it.parentId == null || it.parentId == homeId.value || list.none { p -> p.id == it.parentId } }
                    buildList {
                        // Depth-first walk: a page is added, then its children one level deeper,
                        // but only when that page is expanded.
                        fun walk(d: DocListing, depth: Int) {
                            add(d to depth)
                            if (d.id in expanded.value) children[d.id].orEmpty().forEach { walk(it, depth + 1) }
                        }
                        top.forEach { walk(it, 0) }
                    }
                }
                items(rows, key = { it.first.id }) { (d, depth) ->
                    val hasKids = children[d.id].orEmpty().isNotEmpty()
                    // Each row is indented 18dp per level, so depth 2 starts 36dp in.
                    Row(
                        Modifier.fillMaxWidth().padding(start = (18 * depth).dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The 28 by 44dp toggle slot is laid out on every row, so titles line up.
                        // Taps on it work only when the page has children.
                        Box(
                            Modifier.size(28.dp, 44.dp).tap(enabled = hasKids) {
                                Haptic.selection()
                                // Toggles this page alone. Its children keep their own expanded
                                // state and reopen as they were.
                                expanded.value = if (d.id in expanded.value) expanded.value - d.id else expanded.value + d.id
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (hasKids) IconView(if (d.id in expanded.value) Icon.chevronDown else Icon.chevronRight, 12.dp, tint = Palette.secondary)
                        }
                        Box(Modifier.weight(1f)) {
                            // Swiping right moves the page under home and swiping left deletes it.
                            // openRow is shared by every tree row and every search row.
                            SwipeRow(
                                id = d.id, openId = openRow,
                                leading = SwipeAction(Icon.navHome, "Move home", Palette.accent) { moveHome(d) },
                                trailing = SwipeAction(Icon.trash, "Delete", Palette.danger, destructive = true) { delete(d) },
                                content = { DocRowContent(OpenDocAction(nav), d).invoke() },
                            )
                        }
                    }
                }
            }
        }
    }
    // However the trash closes (Close, back or a swipe down), the tree reloads to show what was restored.
    val closeTrash = { trashOpen = false; scope.launch { loadDocs(homeId, docs, failure) }; Unit }
    if (trashOpen) StandardSheet(onDismiss = closeTrash) { DocTrashSheet(closeTrash) }
}

/** The trash: restore or delete each page for good, or empty it. */
@Composable
private fun ColumnScope.DocTrashSheet(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<DocTrashItem>?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }
    // Loads once each time the sheet is shown.
    LaunchedEffect(Unit) { docTrashSheetLoad(items, failure) }
    SheetHeader("Trash", onClose)
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val list = items.value
        // The order matters here. An error shows only before any list arrives; once a list is
        // loaded, a later failure leaves the list on screen.
        when {
            list == null && failure.value != null -> Text(failure.value ?: "", style = Type.sans(13.sp, color = Palette.secondary))
            list == null -> Text("Loading…", style = Type.sans(13.sp, color = Palette.secondary))
            list.isEmpty() -> Text("The trash is empty.", style = Type.sans(13.sp, color = Palette.secondary))
            else -> {
                for (item in list) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        DocIconView(item.icon, 16.dp)
                        Text(item.displayTitle, Modifier.weight(1f), maxLines = 1, style = Type.sans(15.sp, color = Palette.ink))
                        Text("Restore", Modifier.tap(DocTrashRestoreAction(scope, items, item, failure)), style = Type.sans(13.sp, FontWeight.Medium, Palette.accent))
                        Text("Delete", Modifier.tap(DocTrashDeleteAction(scope, items, item, failure)), style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
                    }
                }
                // The list is emptied on screen at once, before the call in emptyTrashAndReload
                // has finished.
                Text("Empty trash", Modifier.tap {
                    items.value = emptyList()
                    scope.launch { emptyTrashAndReload(items, failure) }
                }, style = Type.sans(14.sp, FontWeight.SemiBold, Palette.danger))
            }
        }
    }
}

/** A page: breadcrumbs, icon and title, then one editable row per block; the bar moves, shares,
 *  stars and trashes the page. */
@Composable
private fun DocEditorScreen(docId: String?) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // A new store is made whenever docId changes, so home and each page get their own store, built
    // with this screen's scope.
    val store = remember(docId) { DocEditorStore(docId, scope) }
    val sheet = remember { mutableStateOf<DocSheet?>(null) }
    val movingRow = remember { mutableStateOf<String?>(null) }
    // The last range that the focused field reported, in block-text offsets that leave out LEAD.
    val selection = remember { mutableStateOf(0 to 0) }
    // An empty string means no block menu is open; a block id opens that block's menu sheet.
    val blockMenu = remember { mutableStateOf("") }
    val openRow = remember { mutableStateOf<String?>(null) }
    // The keyboard bar's and the '/' menu's states: the block the plus menu is open for, the block a picked photo goes
    // below, and the link prompt.
    val plusFor = remember { mutableStateOf<String?>(null) }
    val photoAfter = remember { mutableStateOf<String?>(null) }
    val linkPrompt = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // The picked image is read into memory whole. A failed read or a null stream ends the
            // launch without a message.
            val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return@launch
            // A missing MIME type falls back to image/jpeg. photoAfter gives the block the image
            // goes below, and it may be null.
            store.addImage(bytes, context.contentResolver.getType(uri) ?: "image/jpeg", photoAfter.value)
        }
    }
    // The block menu as the keyboard bar sets it: null for none.
    val barMenu = remember {
        object : MutableState<String?> {
            /**
             * Converts between the two encodings: an empty blockMenu reads as null, and writing
             * null stores an empty string, which closes the menu sheet.
             */
            override var value: String? get() = blockMenu.value.ifEmpty { null }; set(v) { blockMenu.value = v.orEmpty() }
            override fun component1() = value
            override fun component2(): (String?) -> Unit = { value = it }
        }
    }
    // Keyed on the store, so a load runs again only when a new store is made for another docId.
    LaunchedEffect(store) { store.load() }
    // Page links are refreshed on each phase change and each change of the service's saves
    // counter.
    LaunchedEffect(store.phase, DocsService.saves.intValue) { store.refreshPageLinks() }
    DisposableEffect(store) { DocStoreDisposable(store) }
    // A DocToast is shown over its doc: the toasts the page showed go when it leaves, so no Undo outlives its store.
    val shownToasts = remember(store) { mutableListOf<String>() }
    DisposableEffect(store) { onDispose { shownToasts.forEach(Toasts::dismiss) } }
    // Each store toast is shown once, then the store's toast is set back to null so a later toast
    // can trigger this again. Its id is recorded so that disposal can dismiss it, and Undo calls
    // the store's undo.
    LaunchedEffect(store.toast) { store.toast?.let { shownToasts += it.id; Toasts.show(Toast(it.message, actionTitle = if (it.undo) "Undo" else null, action = store::undo, id = it.id)); store.toast = null } }

    // Until the page is Ready the bar has no actions. On the home page the template, move and
    // delete actions are null, and listOfNotNull drops them.
    val actions = if (store.phase != DocEditorStore.Phase.Ready) emptyList() else listOfNotNull(
        PageBarAction("New page", Icon.plus, onClick = { scope.launch { openNewPage(store, nav) } }),
        PageBarAction(if (store.starred) "Unstar" else "Star", Icon.star, isOn = store.starred, onClick = { scope.launch { store.overflowToggleStar() } }),
        PageBarAction("Share", Icon.share, onClick = { sheet.value = DocSheet.Share }),
        PageBarAction("Comments", Icon.messageCircle, onClick = { sheet.value = DocSheet.Comments }),
        if (store.isHome) null else PageBarAction(if (store.isTemplate) "Remove from templates" else "Mark as template", Icon.navTemplates,
            isOn = store.isTemplate, onClick = { scope.launch { store.overflowToggleTemplate() } }),
        PageBarAction("Copy link", Icon.link, onClick = { copyText(store.link, "Link copied") }),
        if (store.isHome) null else PageBarAction("Move", Icon.arrowUp, onClick = { sheet.value = DocSheet.Move }),
        if (store.isHome) null else PageBarAction("Delete", Icon.trash, destructive = true, onClick = { scope.launch { deleteCurrentPage(store, nav) } }),
        PageBarAction("All pages", Icon.sidebar, onClick = { nav.open("/docs/all") }),
        PageBarAction("Trash", Icon.trash, onClick = { sheet.value = DocSheet.Trash }),
    )
    // The title falls back to "Untitled" while it is empty, including while the page loads.
    Page(title = store.title.ifEmpty { "Untitled" }, actions = actions) { pad ->
        when (val p = store.phase) {
            is DocEditorStore.Phase.Failed -> Box(Modifier.fillMaxSize().padding(top = pad.calculateTopPadding())) {
                EmptyNote("Couldn't open this page", p.message)
            }
            DocEditorStore.Phase.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Loading…", style = Type.sans(13.sp, color = Palette.secondary))
            }
            DocEditorStore.Phase.Ready -> {
                // The hidden ids and the list numbers are read once per composition and shared by
                // every row.
                val hidden = store.hiddenIds
                val numbers = store.numbers
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = DocLayout.gutter, end = DocLayout.gutter, top = pad.calculateTopPadding() + 8.dp, bottom = 160.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    item(key = "header") { DocPageHeaderItem(store, sheet) }
                    // With no blocks, a hint row stands between the header and the tail.
                    if (store.blocks.isEmpty()) item(key = "hint") { DocHintItem(store)(this) }
                    // Each block's row swipes right to move it to another page and left to delete it.
                    val rows = store.blocks.filter { it.id !in hidden }
                    // Rows are keyed by block id, so each field's remembered state stays with its
                    // block when blocks move.
                    items(rows.size, key = ItemKey({ it.id }, rows), contentType = ItemContentType(NullItemKey, rows)) {
                        DocItemContent(rows, store, openRow, movingRow, numbers, nav, selection, blockMenu)(this, it)
                    }
                    item(key = "tail") { DocAppendItem(store)(this) }
                }
                // The '/' menu while the focused block's text starts with '/' (or the bar's plus is open), and the
                // keyboard bar while a block has focus.
                val focused = store.focusId?.let { store.block(it) }
                // The whole text has to start with '/', so a slash typed later in a block opens no
                // menu.
                val typed = focused?.text?.plain?.takeIf { it.startsWith("/") }
                val slash = when {
                    // typed.length includes the slash: "/head" gives the query "head" and 5
                    // characters to remove when a style is picked.
                    focused != null && typed != null -> Triple(focused.id, typed.drop(1), typed.length)
                    // A typed slash wins over an open plus menu on the same block. The plus gives
                    // an empty query, so the menu lists every style that matches "".
                    focused != null && plusFor.value == focused.id -> Triple(focused.id, "", 0)
                    else -> null
                }
                // Over the keyboard, or over the tab bar while there is none.
                val below = WindowInsets.ime.union(WindowInsets(bottom = pad.calculateBottomPadding()))
                // Both overlays sit at the bottom, padded by whichever is taller: the keyboard or
                // the page's bottom padding.
                Column(Modifier.align(Alignment.BottomCenter).windowInsetsPadding(below)) {
                    AnimatedVisibility(slash != null) {
                        // The popup gets the nullable command and also a copy that is never null,
                        // with an empty command in place of null.
                        DocSlashMenuPopup(slash, slash ?: Triple("", "", 0), store, photo, scope, nav, plusFor, photoAfter)(this)
                    }
                    AnimatedVisibility(focused != null) {
                        DocKeyboardBarContent(focused, store, photo, focusManager, selection, plusFor, linkPrompt, photoAfter, barMenu)(this)
                    }
                }
            }
        }
    }
    // At most one of these sheets shows at a time, chosen by sheet, and every dismiss sets it back
    // to null.
    when (sheet.value) {
        DocSheet.Icon -> StandardSheet(onDismiss = { sheet.value = null }) { DocPageIconSheet(store, sheet) }
        DocSheet.Share -> StandardSheet(onDismiss = { sheet.value = null }) { DocShareSheet(store) { sheet.value = null } }
        DocSheet.Move -> StandardSheet(onDismiss = { sheet.value = null }) {
            // From a page's own menu, the picker offers home and hides the page's sub-pages, so
            // the page cannot be moved under itself.
            DocMovePicker(store.docId, onDismiss = { sheet.value = null }, onHome = { sheet.value = null; scope.launch { store.moveToHome() } }, subPagesToo = true) { target ->
                sheet.value = null
                // With no docId there is nothing to move, so a pick only closes the sheet.
                val id = store.docId ?: return@DocMovePicker
                scope.launch {
                    // parentId is sent as a pair of true and the target's id. On success the
                    // breadcrumbs are fetched again, so the header shows the page's new parents.
                    runCatching { DocsService.save(id, parentId = true to target.id, origin = store.origin) }
                        .onSuccess { Toasts.show("Moved to ${target.displayTitle}"); store.crumbs = DocsService.breadcrumbs(id) }
                        .onFailure { Toasts.error("Could not move the page") }
                }
            }
        }
        DocSheet.Trash -> StandardSheet(onDismiss = { sheet.value = null }) { DocTrashSheet { sheet.value = null } }
        // On a page with no id, the Comments sheet opens with nothing in it.
        DocSheet.Comments -> StandardSheet(onDismiss = { sheet.value = null }) { store.docId?.let { DocCommentsSheet(it) { sheet.value = null } } }
        null -> Unit
    }
    if (linkPrompt.value) {
        // The block and the selection the link is for, as they were when the bar's Link was tapped.
        val target = remember { store.focusId to selection.value }
        var url by remember { mutableStateOf("") }
        StandardSheet(onDismiss = { linkPrompt.value = false }) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                BrandField(url, { url = it }, placeholder = "Paste a link")
                Text("Add link", Modifier.tap(enabled = url.isNotBlank()) {
                    linkPrompt.value = false
                    // The link is applied only if a block had focus when Link was tapped. The URL
                    // is trimmed, and a blank URL cannot be submitted.
                    target.first?.let { store.toggleMark(it, DocInlineMark.link(url.trim()), target.second.first, target.second.second) }
                }, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.accent))
            }
        }
    }
    // Set by the block menu's "Move to page…", this opens the sheet that moves one block to
    // another page.
    movingRow.value?.let { rid ->
        StandardSheet(onDismiss = { movingRow.value = null }) { DocPageMoveSheet(store, scope, rid, movingRow) }
    }
    if (blockMenu.value.isNotEmpty()) {
        // The id is copied before the sheet opens, so each action works on the block the menu was
        // opened for.
        val id = blockMenu.value
        StandardSheet(onDismiss = { blockMenu.value = "" }) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                for ((label, run) in listOf<Pair<String, () -> Unit>>(
                    "Duplicate" to { store.duplicate(id) },
                    "Move up" to { store.move(id, -1) },
                    "Move down" to { store.move(id, 1) },
                    "Move to page…" to { movingRow.value = id },
                    "Delete" to { store.delete(id) },
                )) {
                    // The menu closes before its action runs, so "Move to page…" passes straight
                    // on to the move sheet.
                    Text(label, Modifier.fillMaxWidth().tap { blockMenu.value = ""; run() }, style = Type.sans(16.sp, color = Palette.ink))
                }
            }
        }
    }
}

/** The page header: breadcrumbs, the icon (tap to change) and the title field. */
@Composable
fun DocHeader(store: DocEditorStore, onPickIcon: () -> Unit) {
    val nav = LocalNav.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Breadcrumbs show only when there are at least two entries. The last entry is the page
        // itself and is left out.
        if (store.crumbs.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // An empty title reads "Docs" for the home entry and "Untitled" for any other.
                // Tapping the home entry opens /docs/home rather than its id.
                store.crumbs.dropLast(1).forEach { c ->
                    Text((c.title?.takeIf { it.isNotEmpty() } ?: if (c.isHome == true) "Docs" else "Untitled") + " /",
                        Modifier.tap { if (c.isHome == true) nav.open("/docs/home") else OpenDocAction(nav)(c.id) },
                        maxLines = 1, style = Type.sans(12.sp, color = Palette.secondary))
                }
            }
        }
        Box(Modifier.tap(onClick = onPickIcon)) {
            // An empty icon string counts as no icon.
            if (store.icon.isNullOrEmpty()) Text("Add icon", style = Type.sans(12.sp, color = Palette.tertiary))
            else DocIconView(store.icon, 36.dp)
        }
        // The home page's title cannot be edited. Elsewhere only the first line break splits, and
        // any later ones stay in the new block's text.
        BasicTextField(
            value = store.title,
            // Enter in the title starts the page's first block with what followed the caret.
            onValueChange = { if ('\n' in it) store.splitTitle(it.substringBefore('\n'), DocRichText(it.substringAfter('\n'))) else store.updateTitle(it) },
            readOnly = store.isHome,
            textStyle = Type.sans(28.sp, FontWeight.Bold, Palette.ink),
            cursorBrush = SolidColor(Palette.ink),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                if (store.title.isEmpty()) Text("Untitled", style = Type.sans(28.sp, FontWeight.Bold, Palette.tertiary))
                inner()
            },
        )
    }
}

/** One block: its list marker, and its text as an editable field (or a page link / image / divider). */
@Composable
fun DocBlockRow(
    store: DocEditorStore,
    block: DocBlock,
    number: Int?,
    isFocused: Boolean,
    placeholder: String?,
    onSelection: (Int, Int) -> Unit,
    onOpenImage: (String) -> Unit,
    onOpenMenu: () -> Unit,
) {
    val nav = LocalNav.current
    // Heading levels 1 to 3 get 24, 20 and 17sp. Any other level, or none, uses the 16sp body
    // style, which the list marker also uses.
    val style = when (block.kind.headingLevel) {
        1 -> Type.sans(24.sp, FontWeight.Bold, Palette.ink)
        2 -> Type.sans(20.sp, FontWeight.SemiBold, Palette.ink)
        3 -> Type.sans(17.sp, FontWeight.SemiBold, Palette.ink)
        else -> Type.sans(16.sp, color = Palette.ink)
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        block.list?.let { list ->
            Box(Modifier.padding(start = (list.depth * 16).dp, top = 3.dp).width(18.dp).tap { if (list.kind == DocListKind.Task) store.cycleTask(block.id) }) {
                when (list.kind) {
                    DocListKind.Bullet -> Text("•", style = style)
                    // A missing number prints as 1.
                    DocListKind.Ordered -> Text("${number ?: 1}.", style = style)
                    DocListKind.Task -> DocStageMarker(list.status, 16.dp)
                }
            }
        }
        Box(Modifier.weight(1f)) {
            when (block.kind) {
                DocBlockKind.Divider -> Box(Modifier.fillMaxWidth().padding(vertical = 10.dp).size(1.dp).background(Palette.hairline))
                // Tapping a page link that has no pageId does nothing.
                DocBlockKind.PageLink -> Row(
                    Modifier.fillMaxWidth().tap { block.pageId?.let(DocPageOpenPage(nav)) }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    DocIconView(block.attrs["icon"], 16.dp)
                    Text(block.pageTitle, style = style.copy(fontWeight = FontWeight.Medium))
                }
                // An image block with no src draws nothing.
                DocBlockKind.Image -> block.attrs["src"]?.let { src ->
                    RemoteImage(src, Modifier.fillMaxWidth().clip(ContinuousShape(8.dp)).tap { onOpenImage(src) })
                }
                // Columns, a slide and a table draw as themselves; any other opaque block shows its text.
                DocBlockKind.Raw -> block.attrs.let { a -> when {
                    // The attribute keys are tried in order: columns, then slideHTML, then table.
                    // A block that has more than one draws only the first.
                    a["columns"] != null -> DocColumnsView(a["columns"]!!.split('\u0002'))
                    a["slideHTML"] != null -> DocSlideView(a["slideHTML"]!!, a["slideTheme"] ?: "paper", a["slideAlign"] ?: "center")
                    // Table edits go back to the store as the table's whole new JSON.
                    a["table"] != null -> DocTableView(a["table"]!!) { store.setTable(block.id, it) }
                    else -> Text(a["detail"] ?: "", maxLines = 4, style = style.copy(color = Palette.secondary))
                } }
                else -> DocBlockField(store, block, style, placeholder, onSelection)
            }
        }
        Box(Modifier.size(24.dp).tap(onClick = onOpenMenu), contentAlignment = Alignment.Center) {
            // The menu dots are full strength on the focused block and half strength on the
            // others.
            IconView(Icon.more, 14.dp, tint = Palette.tertiary.copy(alpha = if (isFocused) 1f else 0.5f))
        }
    }
}

/** A block's field holds [LEAD] and then the block's text, so Backspace at the block's start (which deletes it)
 *  merges the block into the one above; Enter splits the block at the caret (in a code block it adds a line, and
 *  Enter on its last, empty line leaves the block). Its marks draw through [MarksTransformation]; it reports its
 *  selection and focus, and takes the caret where the store asks. */
@Composable
private fun DocBlockField(store: DocEditorStore, block: DocBlock, style: TextStyle, placeholder: String?, onSelection: (Int, Int) -> Unit) {
    // The field's text is always LEAD followed by the block's text, so field offsets are one more
    // than block offsets: block offset 3 is field offset 4.
    val shown = LEAD + block.text.plain
    // Remembered per block id, with the caret starting at the end.
    var field by remember(block.id) { mutableStateOf(TextFieldValue(shown, TextRange(shown.length))) }
    // When the store's text has changed outside this field, the shown value is rebuilt from the
    // store. The caret keeps its end, clamped to 1 through the length so it never sits before
    // LEAD.
    val value = if (field.text == shown) field else TextFieldValue(shown, TextRange(field.selection.end.coerceIn(1, shown.length)))
    val focus = remember { FocusRequester() }
    var hasFocus by remember { mutableStateOf(false) }
    // Runs each time the store bumps focusNonce. Only the block the store is focusing acts, and it
    // reads a fresh copy of itself from the store.
    LaunchedEffect(store.focusNonce) {
        val b = store.block(block.id)
        if (store.focusId != block.id || b == null) return@LaunchedEffect
        val end = b.text.plain.length
        // The caret is worked out in block offsets and clamped to the text. Offset(10) on a
        // 4-character block lands at 4, which is field offset 5.
        val at = when (val c = store.focusCaret) { DocCaret.Start -> 0; DocCaret.End -> end; is DocCaret.Offset -> c.at.coerceIn(0, end) }
        field = TextFieldValue(LEAD + b.text.plain, TextRange(at + 1))
        // Reports a collapsed selection, so the keyboard bar's lit marks follow the new caret.
        onSelection(at, at)
        // requestFocus throws when the requester is not attached yet, and that failure is ignored.
        runCatching { focus.requestFocus() }
    }
    // The store lets go of every row (an undo, or this block deleted): the field lets go too.
    val focusManager = LocalFocusManager.current
    // Keyed on whether focusId is null, so it runs when the store lets go of focus. It clears
    // focus only if this field has it.
    LaunchedEffect(store.focusId == null) { if (store.focusId == null && hasFocus) focusManager.clearFocus() }
    BasicTextField(
        value = value,
        onValueChange = { next ->
            val lead = next.text.startsWith(LEAD)
            val plain = next.text.removePrefix(LEAD)
            val caret = (next.selection.end - if (lead) 1 else 0).coerceAtLeast(0)
            val enters = plain.count { it == '\n' } - block.text.plain.count { it == '\n' }
            when {
                // LEAD gone, the text otherwise unchanged and the caret at 0 mean Backspace
                // deleted LEAD at the block's start, so the block merges into the one above.
                !lead && plain == block.text.plain && next.selection.collapsed && next.selection.end == 0 -> store.mergeBackward(block.id)
                // In a code block, Enter at the very end after an empty last line leaves the
                // block, and both trailing newlines are dropped. For example, "a\n" plus Enter
                // gives "a\n\n" with the caret at 3, and the block keeps "a".
                enters > 0 && block.kind == DocBlockKind.Code && plain.endsWith("\n\n") && caret == plain.length ->
                    store.exitBlock(block.id, block.text.apply(plain.dropLast(2)))
                // Outside code blocks, a new line splits the block instead of staying in the text.
                enters > 0 && block.kind != DocBlockKind.Code -> {
                    // The split point is the newline just before the caret, or else the first
                    // newline in the text.
                    val at = if (plain.getOrNull(caret - 1) == '\n') caret - 1 else plain.indexOf('\n')
                    val (head, tail) = block.text.apply(plain).split(at)
                    // The tail's leading newline is removed. For example, "abcd" with Enter after
                    // b gives plain "ab\ncd" with the caret at 3, a split at 2, the head "ab" and
                    // the tail "cd".
                    store.split(block.id, head, tail.splice(0, 1, ""))
                }
                else -> {
                    // The field is written first, with the range shifted past LEAD, and then the
                    // store. The next composition's text then equals shown, and this selection is
                    // kept.
                    val start = (next.selection.start - if (lead) 1 else 0).coerceAtLeast(0)
                    field = TextFieldValue(LEAD + plain, TextRange(start + 1, caret + 1))
                    store.setText(block.id, block.text.apply(plain))
                    // The reported range is put in order, because a backward selection has its
                    // start after the caret.
                    onSelection(minOf(start, caret), maxOf(start, caret))
                }
            }
        },
        textStyle = style,
        cursorBrush = SolidColor(Palette.ink),
        visualTransformation = MarksTransformation(block.text, Palette.accent, Palette.ink.copy(alpha = 0.06f)),
        modifier = Modifier.fillMaxWidth().focusRequester(focus).onFocusChanged {
            // The store hears only changes of state: begin when focus arrives and end when it
            // leaves, never twice in a row.
            if (it.isFocused && !hasFocus) store.beginEditing(block.id)
            if (!it.isFocused && hasFocus) store.endEditing(block.id)
            hasFocus = it.isFocused
        },
        decorationBox = { inner ->
            if (block.text.isEmpty && placeholder != null) Text(placeholder, style = style.copy(color = Palette.tertiary))
            inner()
        },
    )
}

/** The first character of every block's field (see [DocBlockField]): a zero-width space. */
private const val LEAD = "\u200B"

/** Icon choices: a few emoji, the workspace library, or none. */
@Composable
fun DocIconPickerSheet(current: String?, onPicked: (String?) -> Unit) {
    var library by remember { mutableStateOf<List<DocWorkspaceIcon>>(emptyList()) }
    // If the library fails to load, only the emoji choices and the remove choice remain.
    LaunchedEffect(Unit) { library = runCatching { DocsService.workspaceIcons() }.getOrDefault(emptyList()) }
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Page icon", style = Type.sans(17.sp, FontWeight.SemiBold, Palette.ink))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (e in listOf("📄", "📝", "📌", "💡", "✅", "📊", "🚀", "🎯")) {
                Text(e, Modifier.tap { onPicked(e) }, style = Type.sans(24.sp))
            }
        }
        if (library.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // At most the first eight library icons show, and picking one stores its URL as the
            // icon.
            for (i in library.take(8)) Box(Modifier.tap { onPicked(i.url) }) { DocIconView(i.url, 28.dp) }
        }
        // Remove shows whenever current is not null, and it passes null.
        if (current != null) Text("Remove icon", Modifier.tap { onPicked(null) }, style = Type.sans(14.sp, color = Palette.secondary))
    }
}

/**
 * Your home page (when [onHome] is given), then the pages to move into: not the page itself, nor,
 * when [subPagesToo], its sub-pages at any depth (a page moved under one would be its own ancestor),
 * nor the [linked] page of a moved page link or its sub-pages, for the same reason.
 */
@Composable
fun DocMovePicker(docId: String?, onDismiss: () -> Unit, onHome: (() -> Unit)? = null, subPagesToo: Boolean = false, linked: String? = null, onPick: (DocListing) -> Unit) {
    var pages by remember { mutableStateOf<List<DocListing>?>(null) }
    // The index loads once. If it fails, the list is empty rather than stuck on loading.
    LaunchedEffect(Unit) {
        val all = runCatching { DocsService.index() }.getOrDefault(emptyList())
        val byId = all.associateBy { it.id }
        // A listing and the pages above it; the walk up is cut at the list's size, so a parent cycle cannot loop forever.
        fun upFrom(d: DocListing) = generateSequence(d) { byId[it.parentId] }.take(all.size)
        // Moving C in A > B > C with subPagesToo leaves out C and every page below it, since each
        // of those has C above it; A and B stay. A null linked leaves out nothing, because every
        // listing has an id.
        pages = all.filter { d -> d.id != docId && !(subPagesToo && upFrom(d).drop(1).any { it.id == docId }) && upFrom(d).none { it.id == linked } }
    }
    SheetHeader("Move to", onDismiss)
    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(bottom = 32.dp)) {
        val list = pages
        // The Home row comes first and shows even while the pages are loading.
        if (onHome != null) item(key = "home") {
            Row(
                Modifier.fillMaxWidth().tap { Haptic.selection(); onHome() }.padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                IconView(Icon.navHome, 18.dp)
                Text("Home", maxLines = 1, style = Type.sans(16.sp, FontWeight.Medium, Palette.ink))
            }
        }
        if (list == null) item { Text("Loading…", Modifier.padding(20.dp), style = Type.sans(13.sp, color = Palette.secondary)) }
        else items(list.size, key = { list[it].id }, contentType = DocMovePickerContentType(DocMovePickerNullContentType, list)) { DocMovePickerItem(list, onPick)(this, it) }
    }
}

/** A page's comments, oldest first, and a field to add one. */
@Composable
private fun ColumnScope.DocCommentsSheet(docId: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val payload = remember { mutableStateOf<DocCommentsPayload?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Reloads whenever docId changes.
    LaunchedEffect(docId) { loadComments(docId, payload, failure) }
    SheetHeader("Comments", onClose)
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val list = payload.value?.comments
        when {
            // Before a load, an error replaces "Loading…", and an empty loaded list shows its own
            // note.
            list == null -> Text(failure.value ?: "Loading…", style = Type.sans(13.sp, color = Palette.secondary))
            list.isEmpty() -> Text("No comments yet.", style = Type.sans(13.sp, color = Palette.secondary))
            else -> list.forEach { c ->
                val author = payload.value?.authors?.firstOrNull { it.id == c.authorId }?.name
                // A comment whose author is not among the loaded authors shows without a name.
                Column {
                    if (author != null) Text(author, style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
                    Text(c.body, style = Type.sans(15.sp, color = Palette.ink))
                }
            }
        }
        BrandField(draft.value, { draft.value = it }, placeholder = "Add a comment", singleLine = false)
        // Send is disabled while a send is running and while the draft is blank. The draft is sent
        // trimmed.
        Text("Send", Modifier.tap(enabled = !sending.value && draft.value.isNotBlank()) {
            sending.value = true
            scope.launch { DocCommentsSend(docId, draft.value.trim(), draft, payload, failure, sending)(scope) }
        }, style = Type.sans(15.sp, FontWeight.SemiBold, if (draft.value.isNotBlank()) Palette.accent else Palette.secondary))
    }
}

/** Sharing: a public link switch and the addresses allowed in. */
@Composable
private fun DocShareSheet(store: DocEditorStore, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A page with no id has no sharing, so the sheet draws nothing.
    val id = store.docId ?: return
    var share by remember { mutableStateOf<DocShare?>(null) }
    var email by remember { mutableStateOf("") }
    // A page with no share record yet starts from a default DocShare: not public and with no
    // emails. A cancelled load shows no error.
    LaunchedEffect(id) {
        runCatching { DocsService.share(id) }
            .onSuccess { share = it ?: DocShare() }
            .onFailure { if (it !is CancellationException) Toasts.error("Could not load sharing") }
    }
    // Each change passes only the given field, with null for the other, and the whole share is
    // replaced with the result that comes back.
    fun update(isPublic: Boolean? = null, emails: List<String>? = null) {
        scope.launch {
            runCatching { DocsService.updateShare(id, isPublic, emails) }
                .onSuccess { share = it }
                .onFailure { Toasts.error("Could not update sharing") }
        }
    }
    SheetHeader("Share", onClose)
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val s = share
        // Until the share loads, only "Loading…" shows under the header.
        if (s == null) { Text("Loading…", style = Type.sans(13.sp, color = Palette.secondary)); return@Column }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Anyone with the link can view", Modifier.weight(1f), style = Type.sans(15.sp, color = Palette.ink))
            Text(if (s.isPublic) "On" else "Off", Modifier.tap { update(isPublic = !s.isPublic) },
                style = Type.sans(14.sp, FontWeight.SemiBold, if (s.isPublic) Palette.accent else Palette.secondary))
        }
        for (e in s.allowedEmails) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(e, Modifier.weight(1f), style = Type.sans(14.sp, color = Palette.ink))
                // The address list is sent whole: removing or adding one address sends the full
                // new list.
                Text("Remove", Modifier.tap { update(emails = s.allowedEmails - e) }, style = Type.sans(13.sp, color = Palette.secondary))
            }
        }
        // Addresses are trimmed and lowercased before the check, so one already listed is refused
        // even when typed in another case. Text without an '@' is ignored.
        BrandField(value = email, onChange = { email = it }, placeholder = "Add an email", onDone = {
            val e = email.trim().lowercase()
            if (e.contains('@') && e !in s.allowedEmails) { update(emails = s.allowedEmails + e); email = "" }
        })
        Text("Copy link", Modifier.tap { copyText(store.link, "Link copied") }, style = Type.sans(14.sp, FontWeight.Medium, Palette.accent))
    }
}
