/*
 * Builds the sidebar as an overlay: a panel that slides in from the left over a fading backdrop.
 * SidebarDrawer reads the space list and active id from SpacesStore as state, so edits made there
 * show up when it recomposes. It keeps two pieces of local state: the set of open folder ids and a
 * horizontal swipe offset. It draws the header, search, agent and tile rows, then hands tab and
 * folder rows to ItemRow, which calls itself for each open folder's children one level deeper.
 * Rows below the line open through sidebarContentOpen, which closes the drawer before navigating.
 */
package company.thetool.everything.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.NavApp
import company.thetool.everything.ui.kit.Overlay
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.resetSwipeOffset
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Dismiss the drawer, then open [href] the way the shell opens any path. */
internal fun sidebarContentOpen(onDismiss: () -> Unit, nav: AppNav, href: String) {
    // Both calls run synchronously and in this order, so the drawer's dismissal is requested
    // before navigation to the path begins.
    onDismiss()
    nav.open(href)
}

/**
 * The sidebar drawer: the active space's name with a dot per space (a horizontal swipe steps
 * between spaces), a search row, the space's app tiles, its pinned items above the line and its
 * tabs and folders below it. A tap outside or back dismisses it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SidebarDrawer(onDismiss: () -> Unit) {
    val nav = LocalNav.current
    val spaces by SpacesStore.spaces.collectAsState()
    val activeId by SpacesStore.activeId.collectAsState()
    // If activeId matches none of the collected spaces, the drawer falls back to
    // SpacesStore.active, so it always has a space to draw.
    val space = spaces.firstOrNull { it.id == activeId } ?: SpacesStore.active
    // Used both to highlight the tab whose url equals it and as the path that "Pin this page"
    // adds.
    val current = nav.currentHref
    // Folders start as saved: open unless the space marks them collapsed.
    val openFolders = remember(space.id) {
        // Keyed on space.id, so switching spaces rebuilds the set from that space's saved flags. A
        // null collapsed flag counts as open. Toggles are held with remember rather than
        // rememberSaveable, so they are lost on a space switch and when the drawer leaves
        // composition.
        mutableStateOf(
            space.tabs.filterIsInstance<SpaceItem.Folder>()
                .filter { it.folder.collapsed != true }.map { it.id }.toSet(),
        )
    }
    // Nested folders are drawn inside their parent, so only top-level items are roots.
    val roots = space.tabs.filter { it !is SpaceItem.Folder || it.folder.parentId == null }
    // Shared horizontal inset for the header, rows and divider; it is also passed to ItemRow as
    // stripWidth, the base of every row's indent.
    val gutter = 14.dp
    // Raw drag distance in pixels, fed by the draggable below; the panel is drawn shifted by a
    // third of it.
    val swipe = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The threshold in pixels a drag must pass to change space. At density 3 it is 216px, so a
    // release at -250px steps forward while the panel is drawn about 83px to the left.
    val stepPx = with(LocalDensity.current) { 72.dp.toPx() }
    // The state starts false and its target is set to true on every composition, so each
    // AnimatedVisibility plays its enter animation once when the drawer first appears. The target
    // is never set back to false here.
    val shown = remember { MutableTransitionState(false) }.apply { targetState = true }

    // Keyed on Unit, so it runs once each time the drawer enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { SpacesStore.load() }
    // While the drawer is composed, a system back press closes it instead of reaching the handlers
    // beneath.
    BackHandler { onDismiss() }

    Overlay {
        // A tap anywhere on the backdrop outside the panel dismisses the drawer.
        AnimatedVisibility(shown, enter = fadeIn(Motion.smooth())) { Backdrop(onClick = onDismiss) }
        // The lambda returns minus the full width, so the panel starts one whole panel-width off
        // the left edge.
        AnimatedVisibility(shown, enter = slideInHorizontally(Motion.snappy()) { -it }) {
            // The panel takes 84% of the width, capped at 360dp. Horizontal drags go to draggable
            // and vertical ones to verticalScroll, so both work on one surface. Each drag delta is
            // handed to snapSwipe in its own coroutine. On release, a drag longer than stepPx
            // calls SpacesStore.step(1) when it went left (negative) and step(-1) when it went
            // right, then resetSwipeOffset runs either way.
            Column(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.84f)
                    .widthIn(max = 360.dp)
                    .background(Palette.ground)
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .draggable(
                        rememberDraggableState { d -> scope.launch { snapSwipe(swipe, d) } },
                        Orientation.Horizontal,
                        onDragStopped = {
                            // Past the step distance a swipe left moves to the next space, right
                            // to the previous one.
                            if (abs(swipe.value) > stepPx) SpacesStore.step(if (swipe.value < 0) 1 else -1)
                            resetSwipeOffset(swipe)
                        },
                    )
                    .offset { IntOffset((swipe.value / 3).roundToInt(), 0) }
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Header row: either the rename field or the space-name menu, followed by one dot
                // per space.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = gutter + 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The space's name opens its menu: rename it, or pin the page showing to its tabs.
                    val renaming = rememberSaveable(space.id) { mutableStateOf<String?>(null) }
                    // A non-null draft means rename mode. Because it is keyed on space.id, a
                    // rename in progress survives a configuration change but is dropped when the
                    // space changes.
                    val draft = renaming.value
                    if (draft != null) {
                        // Saving leaves rename mode at once while the rename runs in a coroutine.
                        // The draft it sends is the value from this composition, which is current
                        // because each keystroke recomposes.
                        val save = { scope.launch { SpacesStore.rename(space.id, draft) }; renaming.value = null }
                        // The keyboard's Done action and the Save text both call the same save.
                        PlainField(draft, { renaming.value = it }, "Space name", Modifier.weight(1f),
                            style = Type.sans(22.sp, FontWeight.SemiBold, Palette.ink), singleLine = true,
                            imeAction = ImeAction.Done, autoFocus = true, onSubmit = { save() })
                        Text("Save", Modifier.tap { save() }, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.accent))
                    } else GlassMenu(Modifier.weight(1f), label = {
                        Text(
                            space.name, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = Type.sans(22.sp, FontWeight.SemiBold, Palette.ink),
                        )
                    }) {
                        // Entering rename mode seeds the field with the current name.
                        item("Rename space", Icon.edit) { renaming.value = space.name }
                        item("Pin this page", Icon.plus) {
                            // Pins the page now showing to this space. The title comes from the
                            // matching NavApp's label and is null when no app matches the path.
                            scope.launch { SpacesStore.addTab(current, NavApp.find(current)?.label, null, space.id) }
                        }
                    }
                    // Dots appear only when there is more than one space. Each dot selects its
                    // space directly, with no swipe needed.
                    if (spaces.size > 1) for (s in spaces) {
                        // The shown space's dot is solid ink and the others are at 25% alpha. The
                        // 18dp box gives a larger tap target around the 7dp dot.
                        val on = s.id == space.id
                        Box(
                            Modifier.size(18.dp).tap(haptic = false) { SpacesStore.select(s.id) }
                                .semanticsLabel("${s.name} space"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Box(
                                Modifier.size(7.dp).clip(CircleShape)
                                    .background(if (on) Palette.ink else Palette.ink.copy(alpha = 0.25f)),
                            )
                        }
                    }
                }

                // Search row: pressedScale 1f means a press only dims the row and never shrinks
                // it.
                Row(
                    Modifier.padding(horizontal = gutter).fillMaxWidth().clip(capsule)
                        .background(Palette.ink.copy(alpha = 0.06f))
                        .tap(pressedScale = 1f, pressedAlpha = 0.6f) { nav.openSearch() }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconView(Icon.search, 16.dp, color = Palette.secondary)
                    Text("Search", style = Type.sans(15.sp, color = Palette.secondary))
                }

                // The Agent hub: the preferred provider's mark; closes the drawer and opens the agent.
                Row(
                    Modifier.padding(horizontal = gutter).fillMaxWidth()
                        .tap(pressedScale = 1f, pressedAlpha = 0.6f) { nav.presentAgent() }
                        .padding(horizontal = 14.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AgentFlatMark(16.dp, Palette.secondary)
                    Text("Agent", style = Type.sans(15.sp, color = Palette.secondary))
                }

                // The app tiles wrap onto as many lines as the width needs, with 12dp gaps both
                // ways.
                FlowRow(
                    Modifier.fillMaxWidth().padding(horizontal = gutter),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) { SidebarAppTiles(space, current, onDismiss, nav) }

                // Receives every root item, including those below the line, which are drawn again
                // just below here.
                SidebarRootItems(roots, space, openFolders, current, onDismiss, nav, gutter)

                // Roots not marked aboveLine go under a divider; when there are none, neither the
                // divider nor the list is drawn.
                val below = roots.filterNot { it.aboveLine }
                if (below.isNotEmpty()) {
                    Box(
                        Modifier.padding(horizontal = gutter).fillMaxWidth().height(1.dp)
                            .background(ShellTheme.rule.current()),
                    )
                    Column {
                        for (item in below) {
                            // A toggle assigns a new set rather than changing the old one, so the
                            // state change triggers recomposition. For example, {a} toggled with b
                            // becomes {a, b}, and toggled with a then becomes {b}. Root rows start
                            // at depth 0.
                            ItemRow(item, space, openFolders.value, onToggle = {
                                openFolders.value = if (it in openFolders.value) openFolders.value - it
                                else openFolders.value + it
                            }, current = current, onOpen = { sidebarContentOpen(onDismiss, nav, it) },
                                stripWidth = gutter, depth = 0)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One sidebar row at [depth]: a tab (its image, app glyph or a globe, and its title; selected
 * when [current] is its url) opens through [onOpen]; a folder toggles through [onToggle] and,
 * while open, lists its sub-folders and tabs one level deeper.
 */
@Composable
internal fun ItemRow(
    item: SpaceItem, space: UserSpace, openFolders: Set<String>, onToggle: (String) -> Unit,
    current: String, onOpen: (String) -> Unit, stripWidth: Dp, depth: Int,
) {
    // Each level adds 16dp. With a 14dp strip, depth 0 indents 14dp and depth 2 indents 46dp.
    val indent = stripWidth + 16.dp * depth
    when (item) {
        is SpaceItem.Tab -> {
            val tab = item.tab
            // Selection is exact string equality between the current path and the tab's url.
            val selected = current == tab.url
            // A long press opens the tab's menu: remove it from the space.
            val menu = remember { mutableStateOf(false) }
            // Scope for the remove action, so the removal outlives the menu's tap callback.
            val scope = rememberCoroutineScope()
            // The outer padding leaves the highlight 6dp wider than the strip on each side. The
            // inner start padding then puts the icon back at the indent. At depth 1 with a 14dp
            // strip, the outer padding is 8dp and the inner start is 22dp, so content starts at
            // 30dp, which equals the indent.
            GlassMenu(state = menu, label = {
                Row(
                    Modifier.padding(horizontal = stripWidth - 6.dp).fillMaxWidth()
                        .clip(ContinuousShape(12.dp))
                        .background(if (selected) ShellTheme.tileActive.current() else Palette.ground)
                        .tap(pressedScale = 1f, pressedAlpha = 0.6f, onLongPress = { menu.value = true }) { onOpen(tab.url) }
                        .padding(start = indent - stripWidth + 6.dp, end = 6.dp, top = 9.dp, bottom = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Icon priority: the tab's own image first, then the glyph of an app matching
                    // its url, else a globe.
                    val app = NavApp.find(tab.url)
                    when {
                        tab.imageUrl != null ->
                            RemoteImage(tab.imageUrl, Modifier.size(18.dp).clip(ContinuousShape(5.dp)))
                        app != null -> TileGlyph(app.tileIcon, 18.dp)
                        else -> IconView(Icon.globe, 18.dp, color = Palette.secondary)
                    }
                    // The selected tab's title is drawn semibold and every other title in normal
                    // weight.
                    Text(
                        tab.displayTitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = Type.sans(15.sp, if (selected) FontWeight.SemiBold else FontWeight.Normal, Palette.ink),
                    )
                }
            }) {
                // Removal is by tab id within this space, and runs in a coroutine.
                item("Remove from space", Icon.trash, destructive = true) { scope.launch { SpacesStore.removeTab(tab.id, space.id) } }
            }
        }
        is SpaceItem.Folder -> {
            val folder = item.folder
            // Whether the folder is open comes only from the set the caller passes in, not from
            // the folder's saved flag.
            val open = folder.id in openFolders
            // The whole folder row toggles the folder. It has no background, so its padding starts
            // straight at the indent.
            Row(
                Modifier.fillMaxWidth()
                    .tap(pressedScale = 1f, pressedAlpha = 0.6f) { onToggle(folder.id) }
                    .padding(start = indent, end = stripWidth, top = 9.dp, bottom = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconView(Icon.folder, 18.dp, color = Palette.secondary)
                Text(
                    folder.name, modifier = Modifier.weight(1f), maxLines = 1,
                    overflow = TextOverflow.Ellipsis, style = Type.sans(15.sp, color = Palette.ink),
                )
                // The chevron points right when the folder is closed and turns 90 degrees to point
                // down when it is open.
                IconView(
                    Icon.chevronRight, 12.dp, Modifier.rotate(if (open) 90f else 0f),
                    color = Palette.tertiary,
                )
            }
            if (open) {
                // Sub-folders are found by scanning the space's flat item list for folders whose
                // parentId is this folder. They are not held inside the folder.
                val subFolders = space.tabs.filter {
                    it is SpaceItem.Folder && it.folder.parentId == folder.id
                }
                // Sub-folders come first, then the folder's own tabs wrapped as Tab items so the
                // same row code draws them. Every child is drawn one level deeper.
                for (child in subFolders + folder.tabs.map { SpaceItem.Tab(it) }) {
                    ItemRow(child, space, openFolders, onToggle, current, onOpen, stripWidth, depth + 1)
                }
            }
        }
    }
}
