package company.thetool.everything.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.NavApp
import company.thetool.everything.ui.kit.semanticsLabel
import kotlinx.coroutines.launch

/**
 * The space's app tiles: a tap opens the app; a long press opens its menu, which hides it from the space, moves it
 * a place earlier or later, or shows again one the space hides.
 */
@Composable
internal fun FlowRowScope.SidebarAppTiles(
    space: UserSpace, current: String, onDismiss: () -> Unit, nav: AppNav,
) {
    val scope = rememberCoroutineScope()
    val apps = space.gridApps
    val hidden = space.hidden.mapNotNull { NavApp.byHref[it] }
    for ((i, app) in apps.withIndex()) {
        // Selected when current is this app's href or resolves through NavApp.find to an entry
        // with the same href.
        val selected = current == app.href ||
            NavApp.find(current)?.href == app.href
        GlassMenu(
            onDismiss = { sidebarContentOpen(onDismiss, nav, app.href) },
            label = {
                Box(Modifier.semanticsLabel(app.label), contentAlignment = Alignment.TopStart) {
                    // Apps with a logo and no built-in entry show just the logo; the rest show the icon tile.
                    val logoed = app.imageUrl != null &&
                        NavApp.byHref[app.href] == null
                    // The logo branch gets no selected flag, so a logoed app never shows the selected
                    // state.
                    if (logoed) {
                        Avatar(app.label, app.imageUrl, 46.dp)
                    } else AppTileIcon(app.icon, 46.dp, 0.44f, selected)
                }
            },
        ) {
            item("Hide", Icon.eyeOff) { scope.launch { hideGridApp(app, space) } }
            val order = apps.map { it.href }
            if (i > 0) item("Move earlier", Icon.arrowLeft) {
                scope.launch { SpacesStore.setAppOrder(order.toMutableList().apply { add(i - 1, removeAt(i)) }, space.id) }
            }
            if (i < apps.lastIndex) item("Move later", Icon.arrowRight) {
                scope.launch { SpacesStore.setAppOrder(order.toMutableList().apply { add(i + 1, removeAt(i)) }, space.id) }
            }
            if (hidden.isNotEmpty()) submenu("Show hidden app", Icon.eye) {
                for (h in hidden) item(h.cardLabel) { scope.launch { showNavApp(h, space) } }
            }
        }
    }
}
