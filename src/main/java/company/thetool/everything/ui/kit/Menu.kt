package company.thetool.everything.ui.kit

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * Null outside any panel; AnchoredPanelContent provides the panel's own onDismiss here, so rows
 * deep inside can close it.
 */
val LocalPanelDismiss = compositionLocalOf<(() -> Unit)?> { null }

/** Max usable panel height, published for nested scroll containers. */
val LocalPanelMaxHeight = compositionLocalOf { 600.dp }

/**
 * Floating panel placed by AnchorPositioner beside its anchor. When closed and idle it composes
 * nothing at all, not even the Popup.
 */
@Composable
fun AnchoredPanel(
    expanded: Boolean,
    onDismiss: () -> Unit,
    width: Dp? = null,
    placement: PanelPlacement = PanelPlacement.Cover,
    gap: Dp = 8.dp,
    focusable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // Visibility lags `expanded` until the exit animation finishes — the Popup
    // must stay composed while it collapses, then drop away entirely.
    val visible = remember { MutableTransitionState(false) }
    // Assigned on every composition; the transition state animates toward it, so toggling
    // mid-animation simply reverses course.
    visible.targetState = expanded
    // The target is set first, so the frame where expanded turns true gets past this check and
    // composes the Popup.
    if (!visible.currentState && !visible.targetState && visible.isIdle) return

    val density = LocalDensity.current
    // Top-centre until the positioner reports the real anchor side.
    var origin by remember { mutableStateOf(TransformOrigin(0.5f, 0f)) }
    var capturedWidth by remember { mutableStateOf(0) }
    val capturedGap = with(density) { gap.roundToPx() }
    val marginPx = with(density) { 12.dp.roundToPx() }
    // Rebuilt only when placement or gap change; the pixel values and callback are captured at
    // that point.
    val positioner = remember(placement, gap) {
        AnchorPositioner(placement, capturedGap, marginPx) { o, w ->
            if (o != origin) origin = o
            if (w != capturedWidth) capturedWidth = w
        }
    }
    val screenH = LocalConfiguration.current.screenHeightDp.dp
    // capturedWidth stays 0 until the positioner reports, so screen height is used first. For
    // example, an 800dp screen gives maxH = 680dp.
    val anchorWidth = if (capturedWidth > 0) with(density) { capturedWidth.toDp() } else screenH
    val maxH = anchorWidth - 120.dp

    Popup(
        popupPositionProvider = positioner,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = focusable)
    ) {
        // Scales in and out from the anchor side, fading as it goes.
        AnimatedVisibility(
            visibleState = visible,
            enter = scaleIn(Motion.menuOpen(), 0.8f, origin) + fadeIn(Motion.smooth()),
            exit = scaleOut(Motion.menuClose(), 0.85f, origin) + fadeOut(Motion.menuClose()),
        ) {
            AnchoredPanelContent(onDismiss, maxH, width, content)
        }
    }
}

/**
 * The raised rounded panel surface used for panels, popovers and dropdowns:
 * soft shadow, panel fill and a thin glass border.
 */
@Composable
fun PanelSurface(
    modifier: Modifier = Modifier,
    radius: Dp = PanelStyle.radius,
    content: @Composable ColumnScope.() -> Unit
) {
    // Continuous-corner shape rather than a plain circular arc.
    val shape = ContinuousShape(radius)
    // Order matters: the shadow comes before clip so it isn't cut away, while background and
    // border follow the clip and stay inside the rounded shape.
    Column(
        modifier = modifier
            // 12dp of transparent padding gives the shadow room to bloom —
            // an Android shadow only renders inside its layer's bounds.
            .padding(12.dp)
            .shadow(18.dp, shape, ambientColor = Color.Black.copy(alpha = 0.12f), spotColor = Color.Black.copy(alpha = 0.16f))
            .clip(shape)
            .background(Palette.panel)
            .border(1.dp, Palette.glassBorder, shape)
    ) { content() }
}

// ─────────────────────────────────────────────────────────────────────────
// One custom component set: menus and dropdowns are a GlassMenu (tap),
// panels an AnchoredPanel (cover).
// ─────────────────────────────────────────────────────────────────────────

/**
 * The menu/dropdown component: a floating panel that scales in from its
 * anchor, with items, icons, destructive entries, sections, submenus and
 * check marks.
 *
 * Uses [state] as its open flag when supplied, otherwise its own. The [label]
 * is the trigger: a tap opens the menu, or, when [onDismiss] is supplied, a
 * tap runs it and a long press opens the menu. Custom entries allow rows
 * where a flat menu row isn't enough.
 * The screens' other spellings (the first one given wins): trigger, anchor, triggerContent →
 * label; items → content; [onLongTap] runs on a long press while a tap opens the menu.
 */
@Composable
fun GlassMenu(
    modifier: Modifier = Modifier,
    state: MutableState<Boolean>? = null,
    onDismiss: (() -> Unit)? = null,
    width: Dp? = null,
    label: (@Composable () -> Unit)? = null,
    trigger: (@Composable () -> Unit)? = null,
    anchor: (@Composable () -> Unit)? = null,
    triggerContent: (@Composable () -> Unit)? = null,
    onLongTap: (() -> Unit)? = null,
    items: (MenuScope.() -> Unit)? = null,
    content: (MenuScope.() -> Unit)? = null,
) {
    val label = label ?: trigger ?: anchor ?: triggerContent ?: {}
    val content = content ?: items ?: {}
    // Always remembered, even when a state is passed in, so composition slots stay stable if the
    // caller switches between the two.
    val internal = remember { mutableStateOf(false) }
    val open = state ?: internal
    Box(modifier) {
        Box(
            Modifier.tap(
                onLongPress = onLongTap ?: if (onDismiss == null) null else { { open.value = true } },
                onTap = { if (onDismiss != null) onDismiss() else open.value = true }
            )
        ) { label() }
        // Dismissal from outside writes false into the caller's state too, when one was supplied.
        AnchoredPanel(
            expanded = open.value,
            onDismiss = { open.value = false },
            width = width,
        ) {
            // Every item click closes the whole menu once its action has run.
            MenuBody(content) { open.value = false }
        }
    }
}

/**
 * A [GlassMenu] whose trigger is [content] (or [icon], [title]): a tap runs [onTap] (or [onClick])
 * and a long press opens the menu of [items]; without either a tap opens it. [open] (or [state])
 * is the open flag.
 */
@Composable
fun GlassMenu(
    modifier: Modifier = Modifier,
    open: MutableState<Boolean>? = null,
    state: MutableState<Boolean>? = null,
    onTap: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    width: Dp? = null,
    items: MenuScope.() -> Unit,
) = GlassMenu(modifier, open ?: state, onTap ?: onClick, width, label = content ?: icon ?: title ?: {}, content = items)

@Composable
private fun MenuBody(build: MenuScope.() -> Unit, close: () -> Unit) {
    // Lives inside the animated panel content, which leaves composition once the exit animation
    // ends, so every reopen starts at the root page.
    var page by remember { mutableStateOf<MenuScope.Submenu?>(null) }
    // Submenus slide in: forward pushes the parent left and brings the sub
    // page in from the right; back reverses it.
    AnimatedContent(
        targetState = page,
        label = "menuPage",
        transitionSpec = {
            if (targetState != null) {
                // Forward: the new page enters from a full width to the right while the old one
                // drifts a third of its width left and fades. At 240px wide, the old page ends at
                // -80px.
                slideInHorizontally(Motion.snappy()) { it } togetherWith
                    slideOutHorizontally(Motion.snappy()) { -it / 3 } + fadeOut()
            } else {
                // Back mirrors forward: the root enters from the left and the sub page drifts a
                // third right.
                slideInHorizontally(Motion.snappy()) { -it } togetherWith
                    slideOutHorizontally(Motion.snappy()) { it / 3 } + fadeOut()
            }
        },
    ) { sub ->
        val scope = MenuScope().apply {
            // Entries are rebuilt on every composition, from the submenu's builder when one is
            // open.
            if (sub != null) sub.build(this) else build(this)
        }
        // Long menus scroll inside the panel, whose height AnchoredPanel caps.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 6.dp, vertical = 10.dp)
        ) {
            // The back row always returns to the root page, not to an enclosing submenu.
            sub?.let { s ->
                MenuRow(s.title, Icon.chevronLeft, null, destructive = false, enabled = true, checked = false, bold = true, onClick = { page = null })
                PanelDivider()
            }
            scope.entries.forEach { entry ->
                when (entry) {
                    is MenuScope.Item -> MenuRow(
                        entry.title, entry.icon, entry.asset, entry.destructive, entry.enabled, entry.checked
                    ) { entry.onClick(); close() }
                    is MenuScope.Submenu -> MenuRow(
                        entry.title, entry.icon, chevron = true
                    ) { page = entry }
                    is MenuScope.Section -> GlassMenuSection(entry.title)
                    MenuScope.Divider -> PanelDivider()
                    is MenuScope.Custom -> entry.content()
                }
            }
        }
    }
}

@Composable
fun MenuRow(
    title: String,
    icon: Icon? = null,
    asset: IconAsset? = null,
    destructive: Boolean = false,
    enabled: Boolean = true,
    checked: Boolean = false,
    chevron: Boolean = false,
    bold: Boolean = false,
    onClick: () -> Unit,
) {
    // Indication is null, so the pressed tint below is the row's only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // `danger` is the row's content colour: ink unless destructive.
    val danger = if (destructive) Palette.danger else Palette.ink
    val tap = remember(onClick) { { Haptic.selection(); onClick() } }
    val hover = if (pressed) Palette.ink.copy(0.07f) else Color.Transparent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp)
            .clip(ContinuousShape(18.dp))
            .background(hover)
            .clickable(interaction, null, enabled, onClick = tap)
            .heightIn(min = 42.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With both set, the asset wins. Assets always draw at 75% alpha; icons draw at full tint
        // only on destructive rows.
        if (icon != null || asset != null) {
            Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                when {
                    asset != null -> IconView(asset, 20.dp, tint = danger.copy(alpha = 0.75f))
                    icon != null -> IconView(icon, 20.dp, tint = if (destructive) danger else danger.copy(alpha = 0.75f))
                }
            }
        }
        // The title and spacer split the leftover width equally. A long title gets at most half of
        // it before being cut to one line, and the spacer pushes the accessory to the end.
        Text(title, modifier = Modifier.weight(1f, fill = false), maxLines = 1, style = Type.sans(15.sp, if (bold) FontWeight.SemiBold else FontWeight.Normal, danger.copy(alpha = if (enabled) 1f else 0.4f)))
        Spacer(Modifier.weight(1f))
        // A check mark takes precedence over the chevron.
        if (checked) IconView(Icon.check, 16.dp, tint = danger)
        else if (chevron) IconView(Icon.chevronRight, 14.dp, tint = danger.copy(alpha = 0.45f))
    }
}

/** Section header inside a GlassMenu (e.g. "ACCOUNT"). */
@Composable
fun GlassMenuSection(title: String) {
    // Kotlin's uppercase() is locale-invariant, so header casing doesn't change with device
    // language.
    Text(
        title.uppercase(),
        modifier = Modifier.padding(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 4.dp),
        style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary).copy(letterSpacing = 0.6.sp)
    )
}

/** Thin divider line inside a panel */
@Composable
fun PanelDivider() {
    Box(
        modifier = Modifier
            .padding(horizontal = PanelStyle.rowInsetX, vertical = 4.dp)
            .fillMaxWidth()
            .height(1.dp)
            .background(Palette.hairline)
    )
}

/** A single tappable row: [icon] label, left-aligned */
@Composable
fun PanelRow(
    title: String,
    icon: Icon,
    destructive: Boolean = false,
    onClick: () -> Unit
) {
    val handleClick = remember(onClick) { { onClick() } }
    val tint = if (destructive) Palette.danger else Palette.ink
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tap(pressScale = 1f, pressAlpha = 0.6f, onTap = handleClick)
            .padding(horizontal = 18.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 22dp leading column matches MenuRow's icon box, so labels line up across row types.
        Box(Modifier.width(22.dp), contentAlignment = Alignment.Center) {
            IconView(icon, 18.dp, tint = tint)
        }
        Text(title, maxLines = 1, style = Type.sans(16.sp, color = tint))
    }
}

/**
 * One panel menu row: optional [icon] + [title], with an optional trailing
 * accessory — a check mark ([checked]) or a chevron (a submenu affordance,
 * [showChevron]). The leading column is reserved when [reserveIcon] is set,
 * even without an [icon], so labels line up.
 */
@Composable
fun PanelMenuRow(
    title: String,
    icon: Icon? = null,
    reserveIcon: Boolean = true,
    checked: Boolean = false,
    showChevron: Boolean = false,
    destructive: Boolean = false,
    bold: Boolean = false,
    modifier: Modifier = Modifier
) {
    val tint = if (destructive) Palette.danger else Palette.ink
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = PanelStyle.rowInsetX, vertical = PanelStyle.rowInsetY),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without reserveIcon the title starts flush at the inset.
        if (reserveIcon) {
            Box(Modifier.width(22.dp), contentAlignment = Alignment.Center) {
                if (icon != null) IconView(icon, 18.dp, tint = tint)
            }
        }
        // The title takes all the spare width, which keeps the accessory at the trailing edge.
        Text(title,
             modifier = Modifier.weight(1f),
             maxLines = 1,
             style = Type.sans(16.sp, if (bold) FontWeight.SemiBold else FontWeight.Normal, tint))
        if (checked) {
            IconView(Icon.check, 17.dp, tint = tint)
        } else if (showChevron) {
            IconView(Icon.chevronRight, 15.dp, tint = tint.copy(alpha = 0.45f))
        }
    }
}

/**
 * Runs [open] when [flag] is true, from an effect that only re-runs when
 * [flag] changes.
 */
@Composable
fun OpenOnce(flag: Boolean, open: () -> Unit) {
    // The effect runs on entering composition and whenever flag changes. A flag that stays true
    // across recompositions opens only once, but it opens again if this leaves and re-enters
    // composition.
    LaunchedEffect(flag) { if (flag) open() }
}

@Composable
private fun AnchoredPanelContent(
    onDismiss: () -> Unit,
    maxH: Dp,
    width: Dp?,
    content: @Composable ColumnScope.() -> Unit
) {
    // null → as wide as the widest row; Dp → that fixed width. The height is
    // capped at [maxH]; scrolling is left to the content.
    val column = @Composable { modifier: Modifier ->
        CompositionLocalProvider(LocalPanelDismiss provides onDismiss, LocalPanelMaxHeight provides maxH) {
            // The cap applies inside PanelSurface's 12dp shadow padding; content that needs
            // scrolling reads LocalPanelMaxHeight.
            Column(
                modifier = modifier.sizeIn(maxHeight = maxH)
            ) { content() }
        }
    }
    // A fixed width includes PanelSurface's 12dp padding on each side, so 240dp gives a 216dp
    // visible panel. With null, IntrinsicSize.Max sizes the column to its widest row, and
    // fillMaxWidth rows then stretch to match.
    if (width != null) PanelSurface(Modifier.width(width).wrapContentHeight()) { column(Modifier) }
    else PanelSurface(Modifier.wrapContentSize()) { column(Modifier.width(IntrinsicSize.Max)) }
}
