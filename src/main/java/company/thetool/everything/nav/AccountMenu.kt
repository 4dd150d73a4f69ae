/*
 * Builds the account menu shown in an anchored panel: a profile header, a theme selector,
 * navigation rows, a notifications row, a push-permission row and sign-out. The profile comes from
 * AppSession.profile and the unread count from NotificationsStore.unread. Both are collected as
 * Compose state, so the panel redraws when either changes. Navigation rows go through a local
 * helper that closes the panel before opening a route. Sign-out also closes first, then runs in
 * AppSession.scope.
 */
package company.thetool.everything.nav

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppSession
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.Appearance
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.CountBadge
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PanelRow
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/** Avatar panel: profile, theme, workspace, notifications, tutorials, secrets,
 *  settings, and account actions. */
@Composable
fun AccountMenuPanel(expanded: Boolean, onDismiss: () -> Unit) =
    AnchoredPanel(expanded, onDismiss, width = 280.dp) {
        AccountMenuContent(onDismiss)
    }

@Composable
fun AccountMenuContent(close: () -> Unit) {
    val nav = LocalNav.current
    // The cast gives null when the context is not a MainActivity, and the permission and sign-out
    // rows use safe calls so they still render in that case.
    val activity = LocalContext.current as? MainActivity
    val me by AppSession.profile.collectAsState()
    val unread by NotificationsStore.unread.collectAsState()

    // Every route row uses this helper, so the panel is dismissed first and the route is opened
    // after.
    fun go(route: String) { close(); nav.open(route) }

    // Keyed on Unit, so the refresh runs once when this content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { NotificationsStore.refresh() }

    Column(Modifier.padding(vertical = 6.dp)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp,
            top = 10.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Avatar(me?.fullName, me?.avatarUrl, 42.dp)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A null or empty name shows "You"; a name of only spaces is not empty and is
                // shown as is.
                Text(me?.fullName?.takeIf { it.isNotEmpty() } ?: "You",
                    style = Type.sans(16.sp, FontWeight.SemiBold, Palette.ink),
                    maxLines = 1)
                // The email line is left out entirely when AppSession.email is null.
                AppSession.email?.let {
                    Text(it, style = Type.sans(13.sp, color = Palette.secondary),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }

        ThemePill()
        MenuRule()

        // Workspace row — opens the workspace tab of Settings.
        Row(Modifier.fillMaxWidth().tap(pressedScale = 1f, pressedAlpha = 0.6f) { go("/settings?tab=workspace") }
            .padding(horizontal = 18.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The Box stacks its children, so the remote logo, when its URL is non-null, is drawn
            // over the CompanyLogo fallback in the same 22dp slot.
            Box(Modifier.width(22.dp)) {
                CompanyLogo(AppSession.workspaceName, null, size = 22.dp)
                me?.workspaceLogoUrl?.let { url ->
                    RemoteImage(url, Modifier.size(22.dp)
                        .clip(ContinuousShape(16.dp)), ContentScale.Fit, Palette.ground)
                }
            }
            Text(AppSession.workspaceName, modifier = Modifier.weight(1f),
                style = Type.sans(16.sp, color = Palette.ink), maxLines = 1)
            IconView(Icon.chevronRight, size = 13.dp, tint = Palette.tertiary)
        }

        PanelRow("Profile", Icon.user) { go("/settings?tab=profile") }

        // Notifications row (with unread badge)
        Row(Modifier.fillMaxWidth().tap(pressedScale = 1f, pressedAlpha = 0.6f) { nav.showNotifications() }
            .padding(horizontal = 18.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // This row's tap calls nav.showNotifications without close, so unlike the route rows
            // it does not dismiss the panel itself.
            Box(Modifier.width(22.dp), contentAlignment = Alignment.Center) {
                IconView(Icon.bell, size = 18.dp)
            }
            Text("Notifications", modifier = Modifier.weight(1f),
                style = Type.sans(16.sp, color = Palette.ink))
            // The badge appears only for a positive count; zero hides it.
            if (unread > 0) CountBadge(unread)
        }

        PanelRow("Tutorials", Icon.navTutorials) { go("/tutorials") }
        PanelRow("Passwords & secrets", Icon.navSecrets) { go("/secrets") }
        PanelRow("Settings", Icon.settings) { go("/settings") }
        MenuRule()

        // Reflects the OS notification permission; tapping asks for it.
        val notifGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            (activity?.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
        // Below API 33 there is no runtime notification permission, so the label reads as on. On
        // 33+ with a null activity, null never equals PERMISSION_GRANTED, so it reads as off. The
        // check runs only when this composes and is not observed afterwards.
        PanelRow(if (notifGranted) "Push notifications are on"
                 else "Turn on push notifications", Icon.bell) {
            // With a null activity the safe call makes the tap do nothing.
            activity?.requestNotifications()
        }
        MenuRule()

        PanelRow("Sign out", Icon.signOut) {
            // The panel is closed before sign-out starts, so sign-out runs in the app's scope, which
            // outlives the panel. signOut may receive a null activity.
            close(); AppSession.scope.launch { signOutFromMenu(activity) }
        }
    }
}

/**
 * Divider: a 1dp line of ink at 8% alpha with 6dp of space above and below.
 */
@Composable
private fun MenuRule() =
    Box(Modifier.padding(vertical = 6.dp).fillMaxWidth().height(1.dp)
        .background(Palette.ink.copy(alpha = 0.08f)))

@Composable
private fun ThemePill() {
    // The pill highlights whichever Appearance entry equals this collected value.
    val mode by Appearance.current.collectAsState()
    // The track is ink at 7% alpha inside a capsule, and the 2dp inner padding leaves the selected
    // segment inset from the track edge.
    Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp).fillMaxWidth()
        .clip(capsule).background(Palette.ink.copy(alpha = 0.07f)).padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // One equal-width segment per enum entry, in declaration order.
        for (option in Appearance.entries) {
            val on = mode == option
            // Each segment animates its own background between the card colour and transparent.
            // The loop calls this in the same order on every composition because the entry list is
            // fixed.
            val bg by animateColorAsState(if (on) Palette.card else Color.Transparent,
                Motion.smooth(), label = "pill")
            // Unselected icons are drawn at 55% ink alpha.
            val fg = if (on) Palette.ink else Palette.ink.copy(alpha = 0.55f)
            // The modifier's built-in haptic is off, and Haptic.selection is played explicitly
            // before the new mode is stored with Appearance.set.
            Box(Modifier.weight(1f).height(30.dp).clip(capsule).background(bg)
                .tap(haptic = false) { Haptic.selection(); Appearance.set(option) }
                .semanticsLabel("${option.title} theme"),
                contentAlignment = Alignment.Center) {
                when (option) {
                    Appearance.LIGHT -> IconView(Icon.sun, size = 15.dp, tint = fg)
                    Appearance.DARK -> IconView(Icon.moon, size = 15.dp, tint = fg)
                    // System reads as a split face: an outlined circle with one half filled.
                    Appearance.SYSTEM -> Canvas(Modifier.size(14.dp)) {
                        // At density 2, w is 3.2px and the 14dp canvas is 28px.
                        val w = 1.6.dp.toPx()
                        // In that example the radius is 14 − 1.6 = 12.4px, so the stroke's outer
                        // edge lands exactly on the canvas edge instead of being clipped.
                        drawCircle(fg, radius = size.minDimension / 2 - w / 2,
                            style = Stroke(w))
                        // Compose measures angles clockwise from three o'clock, so starting at 90°
                        // and sweeping 180° runs bottom → left → top and fills the left half.
                        // Insetting the bounds by w/2 gives the wedge the same radius as the
                        // circle's stroke centre line.
                        drawArc(fg, 90f, 180f, useCenter = true,
                            topLeft = Offset(w / 2, w / 2),
                            size = Size(size.width - w, size.height - w))
                    }
                }
            }
        }
    }
}
