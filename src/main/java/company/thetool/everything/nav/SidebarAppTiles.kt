package company.thetool.everything.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.NavApp
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

@Composable
internal fun FlowRowScope.SidebarAppTiles(
    space: UserSpace, current: String, onDismiss: () -> Unit, nav: AppNav,
) {
    for (app in space.gridApps) {
        // Selected when current is this app's href or resolves through NavApp.find to an entry
        // with the same href.
        val selected = current == app.href ||
            NavApp.find(current)?.href == app.href
        Box(
            Modifier.tap { sidebarContentOpen(onDismiss, nav, app.href) }.semanticsLabel(app.label),
            contentAlignment = Alignment.TopStart,
        ) {
            // Apps with a logo and no built-in entry show just the logo; the rest show the icon tile.
            val logoed = app.imageUrl != null &&
                NavApp.byHref[app.href] == null
            // The logo branch gets no selected flag, so a logoed app never shows the selected
            // state.
            if (logoed) {
                Avatar(app.label, app.imageUrl, 46.dp)
            } else AppTileIcon(app.icon, 46.dp, 0.44f, selected)
        }
    }
}
