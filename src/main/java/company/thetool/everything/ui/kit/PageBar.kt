/*
 * Draws the bar that floats over every page: a gradient wash, a leading back or custom control, a
 * centred title, switcher or header, inline action buttons, an overflow menu and the account
 * avatar. Page sorts the actions it is given into a create action handed to PageCreate, a
 * list/grid toggle, inline buttons and a folded menu, and then composes the content under the bar
 * with padding that clears it. Every menu opens through PageBarPanel, which draws rows with
 * PanelRows, adds a filter field once there are eight or more entries, and lets the user drill
 * into child groups. Page provides one remembered PageBarState to its content through
 * LocalPageBarState, writes the bar's bottom edge in pixels into it on each composition, and reads
 * headerGone to decide whether the header text slides into the bar.
 */
package company.thetool.everything.ui.kit

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppSession
import company.thetool.everything.nav.AccountMenuPanel
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.nav.LocalShellInsets
import company.thetool.everything.nav.NotificationsStore
import company.thetool.everything.nav.PageCreate

/** Bar state of the enclosing [Page], or null outside one. */
val LocalPageBarState = compositionLocalOf<PageBarState?> { null }

/**
 * Content fills the whole Box, padded at the top by the bar plus the status bar (only when the
 * backdrop is shown) and at the bottom by the shell inset. The bar is drawn afterwards in the same
 * Box, so content scrolls underneath it.
 */
@Composable
fun Page(
    title: String? = null,
    switcher: PageBarSwitcher? = null,
    header: String? = null,
    actions: List<PageBarAction> = emptyList(),
    extraActions: List<PageBarAction> = emptyList(),
    visibleCount: Int = 3,
    /**
     * The bar's leading control when the page is not pushed. null shows a back arrow, except on
     * the first tab, where there is nowhere to go back to.
     */
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    showBackdrop: Boolean = true,
    background: Color = Color.Unspecified,
    /** Another spelling of [leading]; the first one given wins. */
    topBar: (@Composable () -> Unit)? = null,
    /** More overflow actions (such as the list/grid view toggle), added after [extraActions]. */
    viewMenu: List<PageBarAction> = emptyList(),
    content: @Composable BoxScope.(PaddingValues) -> Unit,
) {
    // The parameters are shadowed here, so everything below sees leading already merged with
    // topBar and viewMenu already appended to extraActions.
    val leading = leading ?: topBar
    val extraActions = extraActions + viewMenu
    val nav = LocalNav.current
    val shell = LocalShellInsets.current
    val density = androidx.compose.ui.platform.LocalDensity.current
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The state survives recomposition, but barBottomPx is rewritten on every composition, so a
    // change in density or status bar height updates it. For example, a 56 dp bar under a 24 dp
    // status bar at density 2 gives 160 px.
    val state = remember { PageBarState() }
    state.barBottomPx = with(density) { (PageBarMetrics.height + statusTop).toPx() }

    // Split the declared actions into the create action, the view toggle, inline buttons and the overflow menu.
    val create = actions.firstOrNull { it.icon == Icon.plus && !it.isDivider }
    // Only the first plus action that is not a divider is registered. It is also left out of the
    // inline buttons below, so it appears in one place only.
    create?.let { p -> PageCreate(p.label, id = "pagebar:${p.id}") { p.run() } }
    // The toggle must have exactly two children whose icons are list and then grid, in that order.
    // It may come from either list and is drawn as its own segmented control.
    val toggle = (actions + extraActions).firstOrNull { a ->
        a.children.size == 2 && a.children.map { it.icon } == listOf(Icon.list, Icon.grid)
    }
    // Matching is by id, so any action that shares the create or toggle id is left out as well.
    val preview = actions.filterNot { it.isDivider || it.id == create?.id || it.id == toggle?.id }
    // Dividers at either end of the overflow are trimmed so that the menu never opens or closes
    // with a rule.
    val overflow = extraActions.filterNot { it.id == toggle?.id }
        .dropWhile { it.isDivider }.dropLastWhile { it.isDivider }

    val hasBack = nav.isPushed
    // A pushed page shows no avatar, which frees one more slot. With a budget of 2, three previews
    // and a non-empty overflow, keep starts at 3, and 3 + 1 > 2 caps it at 1. One button stays
    // inline and two spill into More. Two previews with no overflow both stay inline, because 2 >
    // 2 is false.
    val actionBudget = if (hasBack) 3 else 2
    // A negative visibleCount counts as 0, which pushes every preview into the overflow menu.
    var keep = preview.size.coerceAtMost(visibleCount.coerceAtLeast(0))
    if (keep != preview.size || keep + (if (overflow.isNotEmpty()) 1 else 0) > actionBudget) {
        // Capping at budget minus one leaves a slot for the More bubble that the spilled actions
        // will need.
        keep = keep.coerceAtMost(actionBudget - 1)
    }
    val inline = preview.take(keep)
    val spill = preview.drop(keep)
    // The "fold" divider goes between the spilled inline actions and the declared overflow, and
    // only when both are non-empty.
    val folded = (if (spill.isNotEmpty() && overflow.isNotEmpty()) spill + PageBarAction.divider("fold") else spill) + overflow

    // A wash of the ground colour is painted over the page beneath the bar and fades out
    // just below it.
    val topInset = if (showBackdrop) PageBarMetrics.height + statusTop else 0.dp
    val pageTop = PaddingValues(top = topInset, bottom = shell.bottom)
    // Color.Unspecified is the sentinel for "use Palette.ground" and is never painted as is.
    val groundColor = if (background == Color.Unspecified) Palette.ground else background
    Box(Modifier.fillMaxSize().background(groundColor), contentAlignment = Alignment.TopStart) {
        // Content is composed first, so the wash and the bar, which are later children of the Box,
        // draw on top of it.
        CompositionLocalProvider(LocalPageBarState provides state) { content(pageTop) }

        if (showBackdrop) {
            // The wash reaches 14 dp past the bar. It stays fully opaque at the top, falls to 92%
            // alpha at 72% of its height and is clear at the bottom edge.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(topInset + 14.dp)
                    .background(
                        Brush.verticalGradient(
                            0f to groundColor,
                            0.72f to groundColor.copy(alpha = 0.92f),
                            1f to groundColor.copy(alpha = 0f),
                        ),
                    ),
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = statusTop)
                    .height(PageBarMetrics.height)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Precedence: a pushed page always gets a back bubble calling nav.back(), ignoring
                // any custom leading control. Next comes the custom control, then a back bubble
                // calling nav.goBack(). On the first tab with no leading control, the slot is
                // empty.
                when {
                    hasBack -> BarBubble({ nav.back() }, "Back") {
                        IconView(Icon.chevronLeft, PageBarMetrics.glyph, tint = Palette.ink)
                    }
                    leading != null -> leading()
                    !nav.isFirstTab -> BarBubble({ nav.goBack() }, "Back") {
                        IconView(Icon.chevronLeft, PageBarMetrics.glyph, tint = Palette.ink)
                    }
                }
                // The slot centres whichever of the three centre forms is in play, so a screen
                // that declares no chrome at all keeps this filler rather than collapsing.
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // The switcher wins over the title, and the title wins over the header. An
                    // empty title string falls through to the header.
                    when {
                        switcher != null -> PageBarSwitcherMenu(switcher)
                        !title.isNullOrEmpty() ->
                            Text(title, maxLines = 1, style = Type.sans(17.sp, FontWeight.SemiBold, Palette.ink))
                        // Visibility follows state.headerGone, which Page only reads and never
                        // sets here.
                        header != null -> {
                            // The header text slides into the bar once the page's own header has scrolled away.
                            val enter = fadeIn(Motion.smooth()) + slideInVertically(Motion.smooth()) { it / 4 }
                            val leave = fadeOut(Motion.smooth()) + slideOutVertically(Motion.smooth()) { it / 4 }
                            androidx.compose.animation.AnimatedVisibility(
                                visible = state.headerGone,
                                enter = enter,
                                exit = leave,
                            ) { PageHeader(header) }
                        }
                    }
                }
                toggle?.let { PageBarViewToggle(it) }
                if (trailing != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) { trailing() }
                }
                if (inline.isNotEmpty()) {
                    Row(
                        Modifier
                            .height(PageBarMetrics.bubble)
                            .clip(capsule)
                            .glass(capsule)
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { inline.forEach { PageBarButton(it) } }
                }
                // The flag belongs to this bubble. The panel is closed either by dismissal or when
                // a leaf row runs.
                if (folded.isNotEmpty()) {
                    val open = rememberFlag()
                    Box {
                        BarBubble({ open.value = !open.value }, "More") {
                            IconView(Icon.more, PageBarMetrics.glyph, tint = Palette.ink)
                        }
                        AnchoredPanel(open.value, { open.value = false }, width = PanelStyle.width) {
                            PageBarPanel(folded) { open.value = false }
                        }
                    }
                }
                // The avatar shows only on pages that are not pushed, which is why actionBudget is
                // one larger when the back bubble replaces it.
                if (!hasBack) ShellAvatar()
            }
        }
    }
}

@Composable
fun BarBubble(
    onClick: (() -> Unit)? = null,
    label: String,
    modifier: Modifier = Modifier,
    /** Another spelling of [onClick]; the first one given wins. */
    action: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // onClick wins over action. When neither is given, the bubble still takes taps but does
    // nothing.
    val onClick = onClick ?: action ?: {}
    Box(
        modifier
            .size(PageBarMetrics.bubble)
            .clip(CircleShape)
            .glass(CircleShape)
            .tap(onClick = onClick)
            .semanticsLabel(label),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

@Composable
fun PageBarButton(action: PageBarAction) {
    // The flag is used only when the action has children. A leaf runs directly, while a parent
    // toggles its own panel anchored to this button.
    val open = rememberFlag()
    Box {
        // When isOn is set, the colours invert: the button is filled with ink and the glyph is
        // drawn in onInk. A disabled action refuses taps, and its icon is dimmed to 40%.
        Box(
            Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (action.isOn) Palette.ink else Color.Transparent)
                .tap(
                    enabled = !action.isDisabled,
                    onClick = { if (action.children.isEmpty()) action.run() else open.value = !open.value },
                )
                .semanticsLabel(action.label),
            contentAlignment = Alignment.Center,
        ) {
            if (action.icon != null) {
                IconView(
                    action.icon,
                    PageBarMetrics.glyph,
                    tint = if (action.isOn) Palette.onInk else Palette.ink.copy(alpha = if (action.isDisabled) 0.4f else 1f),
                )
            } else {
                // A text label is not dimmed when the action is disabled. Only the icon tint
                // checks isDisabled.
                Text(action.label, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
            }
        }
        if (action.children.isNotEmpty()) {
            AnchoredPanel(open.value, { open.value = false }, width = PanelStyle.width) {
                PageBarPanel(action.children) { open.value = false }
            }
        }
    }
}

@Composable
fun PageBarPanel(actions: List<PageBarAction>, close: () -> Unit) {
    // A non-null group means the panel is showing that group's children under a header row, and
    // tapping the header returns to the top list. Opening a nested group replaces group rather
    // than stacking, so the back row always returns to the top level.
    var group by remember { mutableStateOf<PageBarAction?>(null) }
    // The filter text is kept while a group is entered and left again.
    var query by remember { mutableStateOf("") }
    Column(Modifier.padding(vertical = 6.dp)) {
        val current = group
        if (current != null) {
            PanelMenuRow(current.label, Icon.chevronLeft,
                modifier = Modifier.tap(pressedScale = 1f, onClick = { group = null }))
            PanelDivider()
            PanelRows(current.children, onClose = close) { group = it }
        } else {
            // Dividers are not counted. Seven actions with two dividers between them get no search
            // field.
            if (actions.count { !it.isDivider } >= 8) {
                PanelSearchField(query, { query = it })
                PanelDivider()
            }
            // The filter is trimmed and lower-cased, and it applies only at the top level. Inside
            // a group, the list is never filtered.
            val needle = query.trim().lowercase()
            if (needle.isEmpty()) {
                PanelRows(actions, onClose = close) { group = it }
            } else {
                // Results are flattened leaves from any depth, so a hit from inside a group runs
                // directly, without entering that group.
                val hits = matches(actions, needle)
                PanelRows(hits, onClose = close) { group = it }
                if (hits.isEmpty()) {
                    Text("No matches", style = Type.secondary, modifier = Modifier.fillMaxWidth().padding(14.dp))
                }
            }
        }
    }
}

/**
 * The leaves whose label contains [needle], searched through every group. A group itself is
 * never returned, however many of its leaves are.
 */
private fun matches(actions: List<PageBarAction>, needle: String): List<PageBarAction> =
    actions.flatMap { node ->
        when {
            // A divider never matches, even when the filter text appears in its label.
            node.isDivider -> emptyList()
            // A group whose label matches is not returned; its children are searched instead. A
            // leaf that does not match yields matches(empty), which is empty.
            node.label.lowercase().contains(needle) && node.children.isEmpty() -> listOf(node)
            else -> matches(node.children, needle)
        }
    }

/**
 * Puts a divider before a destructive action that follows a non-destructive one, and drops
 * leading, doubled and trailing dividers.
 */
fun withRules(list: List<PageBarAction>): List<PageBarAction> {
    // For example, [Edit, Delete] with Delete destructive becomes [Edit, divider "auto-Delete",
    // Delete]. A second destructive action right after Delete gets no divider, because the
    // previous action is destructive.
    val out = mutableListOf<PageBarAction>()
    for (a in list) {
        // The check needs an earlier entry, so a destructive action at the very start gets no
        // divider.
        out.lastOrNull()?.let { prev ->
            if (a.destructive && !prev.isDivider && !prev.destructive)
                out += PageBarAction.divider("auto-${a.id}")
        }
        // A divider is skipped when out is empty, because lastOrNull returns null and null differs
        // from false, or when the last entry is already a divider.
        if (a.isDivider && out.lastOrNull()?.isDivider != false) continue
        out += a
    }
    // The removal runs in a loop, so every trailing divider goes, including one added before a
    // destructive action that was itself the last real entry.
    while (out.lastOrNull()?.isDivider == true) out.removeAt(out.lastIndex)
    return out
}

@Composable
private fun PanelRows(actions: List<PageBarAction>, onClose: () -> Unit, onOpen: (PageBarAction) -> Unit) {
    // Every row reserves the glyph column if any row has an icon or a check mark.
    val hasIcons = actions.any { it.icon != null || it.isChecked }
    for (action in withRules(actions)) {
        if (action.isDivider) {
            PanelDivider()
            continue
        }
        // A leaf closes the panel before it runs its action. A group instead calls onOpen, which
        // the panel uses to enter that group.
        PanelMenuRow(
            title = action.label,
            icon = if (action.isChecked && action.icon == null) null else action.icon,
            reserveIcon = hasIcons,
            checked = action.isChecked,
            showChevron = action.children.isNotEmpty(),
            destructive = action.destructive,
            modifier = Modifier.tap(
                enabled = !action.isDisabled,
                pressedScale = 1f,
                pressedAlpha = 0.6f,
                onClick = {
                    if (action.children.isEmpty()) { onClose(); action.run() } else onOpen(action)
                },
            ).then(if (action.isDisabled) Modifier.background(Color.Transparent) else Modifier),
        )
    }
}

/** A capsule showing the switcher's title and subtitle; tapping it opens a panel of its options and extras. */
@Composable
fun PageBarSwitcherMenu(switcher: PageBarSwitcher) {
    // Tapping the capsule toggles this flag, and the panel it controls is fixed at 260 dp wide.
    val open = rememberFlag()
    Box {
        Column(
            Modifier
                .height(PageBarMetrics.bubble)
                .clip(capsule)
                .glass(capsule)
                .tap(onClick = { open.value = !open.value })
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(switcher.title, maxLines = 1, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
                IconView(Icon.chevronDown, 14.dp, tint = Palette.secondary)
            }
            switcher.subtitle?.let {
                Text(it, maxLines = 1, style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary))
            }
        }
        // Each option becomes a row checked when its id equals switcher.selected. Picking the
        // option that is already selected still closes the panel but does not call select.
        val rows = switcher.options.map {
            PageBarAction(
                id = "option-${it.id}",
                label = it.label,
                icon = it.icon,
                isChecked = it.id == switcher.selected,
                run = { if (it.id != switcher.selected) switcher.select(it.id) },
            )
        } + if (switcher.extras.isEmpty()) emptyList()
            else listOf(PageBarAction.divider("extras")) + switcher.extras
        AnchoredPanel(open.value, { open.value = false }, width = 260.dp) {
            PageBarPanel(rows) { open.value = false }
        }
    }
}

/** Segmented icon control: every child is a segment, the checked one lifted on a pill. */
@Composable
fun PageBarViewToggle(action: PageBarAction) {
    Row(
        Modifier.clip(capsule).glass(capsule).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A checked segment gets the searchFill pill and a full-alpha icon, while the others are
        // drawn at half alpha. A segment with no icon falls back to the list glyph.
        action.children.forEach { segment ->
            Box(
                Modifier
                    .width(38.dp)
                    .height(36.dp)
                    .clip(capsule)
                    .then(if (segment.isChecked) Modifier.background(Palette.searchFill, capsule) else Modifier)
                    .tap(onClick = segment.run)
                    .semanticsLabel(segment.label),
                contentAlignment = Alignment.Center,
            ) {
                IconView(segment.icon ?: Icon.list, 16.dp, tint = Palette.ink.copy(alpha = if (segment.isChecked) 1f else 0.5f))
            }
        }
    }
}

@Composable
fun PanelSearchField(value: String, onChange: (String) -> Unit, placeholder: String? = "Search...") {
    Row(
        Modifier.fillMaxWidth().height(40.dp).padding(horizontal = PanelStyle.rowInsetX),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconView(Icon.search, 15.dp, tint = Palette.secondary)
        // The field takes the remaining width after the 15 dp search glyph and the 8 dp gap.
        PlainField(value, onChange, placeholder, Modifier.weight(1f), singleLine = true)
    }
}

/** The signed-in user's avatar bubble; tapping it toggles the account menu. */
@Composable
fun ShellAvatar(size: Dp = PageBarMetrics.bubble) {
    // The avatar and the unread dot recompose whenever the profile flow or the unread-count flow
    // emits.
    val nav = LocalNav.current
    val profile = AppSession.profile.collectAsStateValue()
    val unread = NotificationsStore.unread.collectAsStateValue()
    val hasUnread = unread > 0
    Box {
        Box(
            Modifier
                .size(size)
                .clip(CircleShape)
                .glass(CircleShape)
                .tap(onClick = nav::toggleAccountMenu)
                .semanticsLabel("Account menu"),
            contentAlignment = Alignment.Center,
        ) { Avatar(profile?.fullName, profile?.avatarUrl, size - 10.dp, true) }
        // The dot appears only when the unread count is positive. A count of zero, or any negative
        // value, hides it.
        if (hasUnread) {
            UnreadDot(
                10.dp,
                Modifier.align(Alignment.TopEnd).padding(top = 1.dp, end = 1.dp),
            )
        }
        // The account panel's open state lives in nav rather than in this composable, so the
        // avatar opens the same panel wherever it is drawn.
        AccountMenuPanel(nav.accountOpen, { nav.accountOpen = false })
    }
}

/** Runs [onShow] when this enters the composition or [key] changes, and [onHide] when it leaves or before the key changes. */
@Composable
fun WhileShown(key: Any?, onShow: () -> Unit, onHide: () -> Unit) {
    DisposableEffect(key) {
        // onShow runs when the effect is applied after a successful composition, not during
        // composition itself.
        onShow()
        // The object built here from onHide is what DisposableEffect disposes when the key changes
        // or the composable leaves.
        PageBarWhileShownOnDispose(onHide)
    }
}

/** Space taking up the status bar and the page bar above scrolling content. */
@Composable
fun BarSpacer() {
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // This height equals the topInset Page uses when the backdrop is shown, so content that skips
    // Page's padding still starts just below the bar.
    Spacer(Modifier.height(statusTop + PageBarMetrics.height))
}
