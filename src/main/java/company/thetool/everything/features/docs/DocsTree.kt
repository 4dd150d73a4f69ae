/*
 * Shows the user's docs as a collapsible tree with search, swipe actions and per-row menus, backed
 * by DocsService for loading, creating, deleting, restoring and moving pages. DocsTreeScreen keeps
 * the fetched list, the home page id and the load error in local Compose state, and load() refills
 * them on first composition, on pull-to-refresh, on retry and after a move or create. On each
 * recomposition the flat list is grouped by parentId and filtered by the search query, then the
 * branch extension emits one LazyColumn item per visible row, depth first, descending only into
 * ids held in the shared expanded set. TreeRow draws a single row and sends its actions back up
 * through the callbacks.
 */
package company.thetool.everything.features.docs

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.meetings.copyText
import company.thetool.everything.nav.PageCreate
import company.thetool.everything.nav.localIsPushed
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.SwipeAction
import company.thetool.everything.ui.kit.SwipeRow
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

// Page tree: disclosure chevrons, swipe to delete, tap a page to open it,
// and "New page" lives in the top bar.
@Composable
fun DocsTreeScreen() {
  val nav = localNav.current
  val scope = rememberCoroutineScope()
  val pushed = localIsPushed.current
  var docs by remember { mutableStateOf<List<DocListing>?>(null) }
  var homeId by remember { mutableStateOf<String?>(null) }
  var failure by remember { mutableStateOf<String?>(null) }
  var query by remember { mutableStateOf("") }
  // Collapsed by default.
  val expanded = remember { mutableStateOf(setOf<String>()) }
  val openRow = remember { mutableStateOf<String?>(null) }
  var creating by remember { mutableStateOf(false) }

  // Both ids are fetched before either is assigned, so a failure in either call leaves the old
  // state untouched; the error text is kept only when nothing has loaded yet, so a failed refresh
  // keeps the current list on screen.
  suspend fun load() {
    try {
      val home = DocsService.homeId()
      val listing = DocsService.index()
      homeId = home
      docs = listing
      failure = null
    } catch (e: Exception) {
      if (docs == null) failure = e.message ?: "Something went wrong"
    }
  }

  // The Unit key runs the first load once when the screen enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { load() }

  // Deleting removes the row at once and is undoable from the toast.
  fun delete(listing: DocListing) {
    // The row leaves the list before the server call; if the call fails, the row comes back and
    // an error is shown.
    docs = docs?.filterNot { it.id == listing.id }
    // On failure the row is put back at the head of the list unless Undo has already put it back,
    // so it does not appear twice from this path.
    scope.launch {
      runCatching { DocsService.delete(listing.id) }.onFailure {
        if (docs?.any { it.id == listing.id } != true) docs = listOf(listing) + (docs ?: emptyList())
        Toasts.error("Could not delete page")
      }
    }
    // Undo also puts the listing back at the head of the list, then asks the server to restore it
    // through restoreDoc.
    Toasts.show(
      Toast(
        message = "Deleted",
        actionLabel = "Undo",
        action = {
          docs = listOf(listing) + (docs ?: emptyList())
          scope.launch { restoreDoc(listing) }
        },
      ),
    )
  }

  // moveToHome reports whether anything moved; the list is reloaded after either result so the row
  // picks up its new parent.
  fun moveHome(listing: DocListing) {
    scope.launch {
      try {
        val moved = DocsService.moveToHome(listing.id)
        Toasts.show(if (moved) "Moved to your home page" else "Already on your home page")
        load()
      } catch (e: Exception) {
        Toasts.error("Could not move to home page")
      }
    }
  }

  // Does nothing until homeId has loaded, since new pages are created under it.
  val createPage = {
    val parent = homeId
    if (parent != null && !creating) {
      // The creating flag drops repeated taps while a create is in flight, and it is cleared after
      // the block whether or not it succeeded.
      creating = true
      scope.launch {
        runCatching {
          // The editor opens on the new page's id before the reload, so navigation does not wait
          // for the refreshed list.
          nav.push(PageTitled("New page", DocsEditor(DocsService.createPage(parent).id)))
          load()
        }
        creating = false
      }
    }
  }
  // Gets the same createPage lambda as the empty state's "New page" button.
  PageCreate(title = "New page", kickerDetail = "docs:new", action = createPage)

  Page(
    kicker = if (pushed) "Docs" else null,
    title = "Docs",
  ) { padding ->
    PullRefresh({ load() }, topTop = padding.calculateTopPadding()) {
      // Branch order matters: failure is only ever set while docs is null, so the skeleton shows
      // for a first load in flight, the error for a failed first load, and an empty state only for
      // a successful load that returned no pages.
      when {
        docs == null && failure == null -> TreeSkeleton()
        failure != null -> EmptyState(
          title = "Couldn't load docs",
          body = failure,
          actionLabel = "Try again",
          icon = Icon.docs,
        ) {
          scope.launch { load() }
        }
        docs.isNullOrEmpty() -> EmptyState(
          title = "Keep your thoughts",
          body = "A page for everything you'd rather not lose",
          actionLabel = "New page",
          icon = Icon.docs,
          action = createPage,
        )
        else -> {
          val list = docs.orEmpty()
          val children = list.groupBy { it.parentId }
          val byId = list.associateBy { it.id }
          val src = query
          // A row is visible when it matches, or when it has a visible
          // descendant (so the path down to a match stays intact).
          val visible: Set<String> = buildSet {
            val matches = if (src.isBlank()) list else list.filter {
              it.title(src).contains(src, ignoreCase = true)
            }
            for (m in matches) {
              var id = m.id
              while (add(id)) id = byId[id]?.parentId ?: break
            }
          }
          LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
              start = DocLayout.gutter - 8.dp,
              top = padding.calculateTopPadding() + 16.dp,
              end = DocLayout.gutter - 8.dp,
              bottom = padding.calculateBottomPadding() + 128.dp,
            ),
          ) {
            item {
              GlassSearchBar(query, { query = it }, placeholder = "Find a page", debounce = true)
              // Draws a 2dp vertical line whose centre sits 16dp from the left edge, as a lead-in
              // under the search bar.
              BoxWithConstraints(Modifier.fillMaxWidth().height(16.dp)) {
                val edge = with(LocalDensity.current) { 16.dp.toPx() }
                Box(
                  Modifier.fillMaxHeight().width(2.dp).offset { IntOffset((edge - 1).toInt(), 0) }
                    .background(Palette.ink.copy(alpha = 0.1f)),
                )
              }
            }
            // Keeps the server's order, which sets the order of siblings in the tree.
            val shown = docs.orEmpty().filter { it.id in visible }
            // Nothing matched, though pages exist — say so and offer to
            // clear the search.
            if (shown.isEmpty() && src.isNotBlank() && list.isNotEmpty()) {
              item("no-match") {
                androidx.compose.foundation.layout.Box(
                  Modifier.fillParentMaxWidth().padding(
                    horizontal = DocLayout.gutter,
                    vertical = 32.dp,
                  ),
                ) {
                  EmptyState(
                    title = "No pages match \"$src\"",
                    body = null,
                    actionLabel = "Clear search",
                    icon = Icon.search,
                    action = { query = "" },
                  )
                }
              }
            }
            // A page whose parent is not in the list is treated as a root, so it stays reachable
            // instead of vanishing. Children are filtered to visible ids as well, so matches under
            // a collapsed parent only appear once that parent is expanded.
            branch(
              docs = shown.filter { it.parentId == null || it.parentId !in byId },
              children = children.mapValues { (_, v) -> v.filter { it.id in visible } },
              depth = 0,
              expanded = expanded,
              openRow = openRow,
              homeId = homeId,
              onDelete = { delete(it) },
              onOpen = { nav.push(DocsEditor(it)) },
              onMoveHome = { moveHome(it) },
            )
          }
        }
      }
    }
  }
}

private fun androidx.compose.foundation.lazy.LazyListScope.branch(
  docs: List<DocListing>,
  children: Map<String?, List<DocListing>>,
  depth: Int,
  expanded: MutableState<Set<String>>,
  openRow: MutableState<String?>,
  homeId: String?,
  onDelete: (DocListing) -> Unit,
  onMoveHome: (DocListing) -> Unit,
  onOpen: (String) -> Unit,
) {
  // Each row's item is keyed by its id, and its subtree is emitted right after it only when
  // expanded, which gives depth-first order in the LazyColumn.
  docs.forEach { listing ->
    val kids = children[listing.id].orEmpty()
    item(key = listing.id) {
      TreeRow(
        listing = listing,
        depth = depth,
        hasChildren = kids.isNotEmpty(),
        expanded = expanded,
        openRow = openRow,
        homeId = homeId,
        onDelete = onDelete,
        onOpen = onOpen,
        onMoveHome = onMoveHome,
      )
    }
    if (listing.id in expanded.value) {
      // These arguments are positional and must follow the declaration order, where onMoveHome
      // comes before onOpen.
      branch(kids, children, depth + 1, expanded, openRow, homeId, onDelete, onMoveHome, onOpen)
    }
  }
}

@Composable
private fun TreeRow(
  listing: DocListing,
  depth: Int,
  hasChildren: Boolean,
  expanded: MutableState<Set<String>>,
  openRow: MutableState<String?>,
  homeId: String?,
  onDelete: (DocListing) -> Unit,
  onMoveHome: (DocListing) -> Unit,
  onOpen: (String) -> Unit,
) {
  // Rotation animates from 0 to 90 degrees as the id enters the expanded set, turning the
  // right-pointing chevron downward.
  val isExpanded = listing.id in expanded.value
  val chevronRotation by animateFloatAsState(
    targetValue = if (isExpanded) 90f else 0f,
    animationSpec = Motion.smooth(),
    label = "chevron",
  )
  // Every row shares one openRow state and is keyed by its id. The "Move home" swipe action is
  // left out when the page already sits directly under the home page, the same test that hides the
  // menu entry below.
  SwipeRow(
    key = listing.id,
    open = openRow,
    start = if (listing.parentId == homeId) null
    else SwipeAction(
      icon = Icon.navHome,
      label = "Move home",
      tint = Color(0xFFA6BFD0),
      onClick = { onMoveHome(listing) },
    ),
    end = SwipeAction(
      icon = Icon.trash,
      label = "Delete",
      tint = Color(0xFFC62F4C),
      destructive = true,
      onClick = { onDelete(listing) },
    ),
  ) {
    // A page row, styled as a tree row: indent, disclosure chevron, then the
    // page title with its menu.
    Row(
      Modifier.fillMaxWidth()
        .background(Palette.ground)
        .padding(start = DocLayout.gutter - 8.dp, end = DocLayout.gutter),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // Indent is 18dp per level, so depth 2 gives 36dp. It is skipped at depth 0 because even a
      // zero-width Spacer would still add the 6dp gap from spacedBy.
      if (depth > 0) Spacer(Modifier.width(18.dp * depth))
      // Disclosure chevron — the only thing that expands, and it says so.
      Box(
        Modifier.size(width = 24.dp, height = 44.dp).tap(
          enabled = hasChildren,
          onClick = {
            Haptic.selection()
            expanded.value = if (isExpanded) expanded.value - listing.id else expanded.value + listing.id
          },
        ).semanticsLabel(if (isExpanded) "Collapse" else "Expand"),
        contentAlignment = Alignment.Center,
      ) {
        // A row with no visible children keeps a faint chevron at 0.15 alpha and cannot be tapped,
        // so rows stay aligned whether or not they can expand.
        IconView(
          Icon.chevronRight,
          size = 13.dp,
          tint = Palette.ink.copy(alpha = if (hasChildren) 0.5f else 0.15f),
          modifier = Modifier.rotate(chevronRotation),
        )
      }
      // The page opens on tap; the menu carries the same actions the swipe
      // does.
      GlassMenu(
        Modifier.weight(1f),
        onClick = {
          Haptic.light()
          onOpen(listing.id)
        },
        title = {
          Row(
            Modifier.padding(vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
          ) {
            Box(Modifier.size(width = 40.dp, height = 40.dp), contentAlignment = Alignment.Center) {
              KnobGlyph(listing.config, Modifier.size(width = 32.dp, height = 32.dp), blend = 1f, centered = false)
            }
            Text(
              listing.title(),
              style = StyleSmSemibold,
              color = Palette.ink,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              modifier = Modifier.weight(1f),
            )
          }
        },
      ) {
        item("Open", Icon.externalLink) { onOpen(listing.id) }
        item("Copy link", Icon.link) {
          // The address is built from listing.id, and the second argument is the confirmation
          // text.
          copyText("https://workspace.example/docs/${listing.id}", "Link copied")
        }
        if (listing.parentId != homeId) {
          item("Move to home page", Icon.navHome) { onMoveHome(listing) }
        }
        item("Delete page", Icon.trash, destructive = true) { onDelete(listing) }
      }
    }
  }
}

// Placeholder rows shown while the first load is in flight.
@Composable
private fun TreeSkeleton() {
  // Six fixed 42dp blocks spaced 10dp apart, whatever the real number of pages turns out to be.
  SkeletonPulse {
    androidx.compose.foundation.layout.Column(
      androidx.compose.ui.Modifier.fillMaxWidth()
        .padding(horizontal = DocLayout.gutter, vertical = 12.dp),
      verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
    ) {
      repeat(6) {
        SkeletonBlock(Modifier.fillMaxWidth(), height = 42.dp)
      }
    }
  }
}
