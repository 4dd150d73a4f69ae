/*
 * Draws the shell's bottom bar as a row of three floating-glass controls: a round menu button, a
 * tab pill and a round action button, all sized from the shared TabBarMetrics height. The tab list
 * comes from the NavPill.hrefs flow, and navigation state comes from the LocalNav composition
 * local. The nav's slot sets both which cell looks selected and where the animated indicator sits.
 * The nav's create action, when present, turns the right-hand button from search into create.
 */
package company.thetool.everything.nav

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.NavApp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.floatingGlass
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

/**
 * Bottom tab bar: a menu button that toggles the drawer, the tab pill
 * (per-tab glyphs and labels with a sliding indicator and selection haptic),
 * and the create/search button.
 */
@Composable
fun ShellTabBar(modifier: Modifier = Modifier) {
    // The lambdas below call into this nav object, and its slot and create values are read during
    // composition.
    val nav = LocalNav.current
    // Collecting as state recomposes the bar whenever the tab list changes, which resizes every
    // cell.
    val hrefs by NavPill.hrefs.collectAsState()
    val h = TabBarMetrics.height

    Row(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp)
            .padding(top = TabBarMetrics.top, bottom = TabBarMetrics.bottom),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Sheet menu — opens the drawer.
        Box(
            floating(Modifier.size(h), CircleShape)
                .tap(onClick = { nav.toggleDrawer() })
                .semanticsLabel("Menu"),
            contentAlignment = Alignment.Center,
        ) { SheetMenuGlyph(23.dp) }

        // Tab pill — takes the remaining width.
        BoxWithConstraints(
            floating(
                Modifier
                    .weight(1f)
                    .height(h),
                capsule,
            )
                .padding(4.dp),
        ) {
            // The width is measured inside the 4.dp padding, so indicator and cells share one
            // grid; for example, 300.dp across 5 hrefs gives 60.dp per cell.
            val itemWidth = maxWidth / hrefs.size
            // The target is the left edge of the selected cell, so slot 2 in the 60.dp example
            // aims at 120.dp, and a change of slot slides the indicator from its current x with
            // the glide spec.
            val selX by animateDpAsState(
                targetValue = itemWidth * nav.slot,
                animationSpec = Motion.glide(),
                label = "tabSel",
            )
            // Sliding indicator.
            Box(
                Modifier
                    .offset(x = selX)
                    .width(itemWidth)
                    .fillMaxHeight()
                    .shadow(4.dp, capsule, ambientColor = Color.Black.copy(alpha = 0.08f), spotColor = Color.Black.copy(alpha = 0.14f))
                    .clip(capsule)
                    .background(Palette.ground),
            )
            // This row is declared after the indicator so it paints above it, and its equal-weight
            // cells line up with the itemWidth steps the indicator moves through.
            Row(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                verticalAlignment = Alignment.Top,
            ) {
                hrefs.forEachIndexed { i, href ->
                    val selected = nav.slot == i
                    // The lookup may return null, in which case the glyph falls back to the link
                    // icon.
                    val cell = NavApp.find(href)
                    // The tap turns off its built-in haptic, so the only feedback is the selection
                    // haptic fired just before nav.select. Keeping pressedAlpha at 1 means a
                    // pressed cell only scales down and does not fade.
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(capsule)
                            .tap(
                                haptic = false, // selection haptic fires in onClick
                                pressedScale = 0.94f,
                                pressedAlpha = 1f,
                                onClick = {
                                    Haptic.selection(); nav.select(i)
                                },
                            )
                            .semanticsLabel(NavPill.label(href)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
                    ) {
                        // The glyph, and the label under it, both come from the same href, so
                        // every cell is labelled the same way for sight and for accessibility.
                        TileGlyph(cell?.tileIcon ?: Icon.link, 23.dp)
                        Text(
                            NavPill.label(href),
                            maxLines = 1,
                            style = Type.sans(10.sp, if (selected) FontWeight.SemiBold else FontWeight.Medium,
                                Palette.ink.copy(alpha = if (selected) 1f else 0.62f)
                            ),
                        )
                    }
                }
            }
        }

        // Create / search button.
        val create = nav.create
        // The create value is captured at composition, and the click checks it again: a non-null
        // action runs itself, otherwise search opens.
        val emit = floating(Modifier.size(h), CircleShape)
            .tap(onClick = { if (create != null) create.run() else nav.openSearch() })
        // The accessibility label follows the same branch, using the action's own label or
        // "Search".
        Box(
            emit.semanticsLabel(create?.label ?: "Search"),
            contentAlignment = Alignment.Center,
        ) {
            // The icon and its size switch together with the action, at 22.dp for plus and 21.dp
            // for search.
            IconView(
                if (create != null) Icon.plus else Icon.search,
                if (create != null) 22.dp else 21.dp,
            )
        }
    }
}

/**
 * All three controls go through this wrapper, so they share one glass treatment and can be
 * restyled in one place.
 */
@Composable
private fun floating(m: Modifier, shape: Shape): Modifier =
    m.floatingGlass(shape)
