/*
 * Draws the notifications sheet from `NotificationsStore`'s flows. An All/Mentions switch filters
 * the list, and the header offers mark-all-read only while something is unread. Clear acts on
 * exactly the rows on screen. Rows show an avatar or glyph, the text, an excerpt and the relative
 * time, and `DotsBox` is the pulsing loading placeholder.
 */
package company.thetool.everything.nav

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.Dates
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.RisingCard
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

/**
 * The notifications sheet, risen over the shell while [AppNav.notificationsOpen]: an All /
 * Mentions switch, mark-all-read and clear, and the list ([NotificationsSheetContent]).
 */
@Composable
fun NotificationsSheet(onDismiss: () -> Unit) {
    val nav = LocalNav.current
    // Kept as a State object, not unwrapped, and handed as such to `NotificationsSheetContent`.
    val loaded = NotificationsStore.loaded.collectAsState()
    val items by NotificationsStore.items.collectAsState()
    val unread by NotificationsStore.unread.collectAsState()
    // The filter and the open row are remembered per composition, so they reset each time the
    // sheet is opened anew.
    val mentions = remember { mutableStateOf(false) }
    val openRow = remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition. The list and Clear share it, so Clear under Mentions
    // removes only mentions.
    val rows = if (mentions.value) items.filter { it.isMention } else items

    // Each opening reloads the list.
    LaunchedEffect(Unit) { refreshNotifications() }

    // Always visible here, since the caller decides when the sheet is composed at all. It can grow
    // to 78% of the height.
    RisingCard(visible = true, onDismiss = onDismiss, maxHeightFraction = 0.78f) {
        SheetHeader(
            "Notifications", onDismiss,
            topAction = if (unread > 0) {
                Triple(Icon.check, "Mark all read") { NotificationsStore.markAllRead() }
            } else null,
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FilterPill("All", !mentions.value) { mentions.value = false }
            FilterPill("Mentions", mentions.value) { mentions.value = true }
            Spacer(Modifier.weight(1f))
            // With nothing shown, there is nothing to clear, so the label is hidden.
            if (rows.isNotEmpty()) {
                Text(
                    "Clear",
                    modifier = Modifier.tap { NotificationsStore.clear(rows) }.padding(6.dp),
                    style = Type.sans(14.sp, FontWeight.Medium, Palette.secondary),
                )
            }
        }
        Box(Modifier.fillMaxWidth()) {
            // `NotificationsSheetContent` returns a function that is applied to this Box's scope.
            NotificationsSheetContent(loaded, rows, onDismiss, nav, mentions, openRow)(this)
        }
    }
}

/**
 * Selected: solid ink fill with onInk text. Unselected: a 7% ink tint with ink text.
 */
@Composable
private fun FilterPill(label: String, on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(capsule)
            .background(if (on) Palette.ink else Palette.ink.copy(alpha = 0.07f))
            .tap(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = Type.sans(14.sp, FontWeight.Medium, if (on) Palette.onInk else Palette.ink))
    }
}

/**
 * One notification: the actor's face (or the source glyph when the row wears none), the actor and
 * the sentence, the detail excerpt and the time; unread rows carry a dot. A tap calls [onOpen].
 */
@Composable
fun NotificationRow(n: AppNotification, onOpen: () -> Unit) {
    // A press dims the row to 0.6 without shrinking it. The whole row is read out as one label.
    Row(
        Modifier.fillMaxWidth().background(Palette.panel)
            .tap(pressedScale = 1f, pressedAlpha = 0.6f, onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semanticsLabel("${n.actorName} ${n.sentence}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.size(40.dp)) {
            val badge = n.badge
            // With a face, the badge is an optional corner mark. Without one, the badge fills the
            // circle and falls back to the bell.
            if (n.wearsAvatar) {
                Avatar(n.actorName, n.actor?.avatarUrl, 40.dp)
                // The source glyph rides on the face's corner.
                if (badge != null) {
                    Box(
                        Modifier.align(Alignment.BottomEnd).size(18.dp).clip(CircleShape)
                            .background(Palette.card),
                        contentAlignment = Alignment.Center,
                    ) { IconView(badge, 12.dp) }
                }
            } else {
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(Palette.ink.copy(alpha = 0.07f)),
                    contentAlignment = Alignment.Center,
                ) { IconView(badge ?: Icon.bell, 20.dp) }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Unread rows are set semibold. Long sentences are cut to three lines.
            Text(
                "${n.actorName} ${n.sentence}",
                style = Type.sans(15.sp, if (n.isUnread) FontWeight.SemiBold else FontWeight.Normal, Palette.ink),
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
            n.detail?.let {
                Text(it, style = Type.sans(14.sp, color = Palette.secondary), maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
            }
            // When `Dates.relative` gives an empty string, the time line is left out.
            val time = Dates.relative(n.createdAt)
            if (time.isNotEmpty()) Text(time, style = Type.sans(12.sp, color = Palette.tertiary))
        }
        if (n.isUnread) {
            Box(Modifier.padding(top = 6.dp).size(8.dp).clip(CircleShape).background(Palette.accent))
        }
    }
}

/** Three pulsing dots, the loading state of a list, inside [padding] dp on every side. */
@Composable
fun DotsBox(modifier: Modifier = Modifier, padding: Int = 20) {
    // One transition drives all three dots, so they stay in step with each other.
    val pulse = rememberInfiniteTransition(label = "dots")
    Box(modifier.padding(padding.dp), contentAlignment = Alignment.Center) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // For a pulseMillis of P, each sweep takes P/2 and reverses. The dots start at 0, P/6
            // and P/3 (integer division).
            for (i in 0 until 3) {
                // Each dot starts a third of a pulse after the previous one.
                val a by pulse.animateFloat(
                    initialValue = 0.25f, targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        tween(Motion.pulseMillis / 2, easing = Motion.pulseEasing),
                        RepeatMode.Reverse,
                        StartOffset(i * Motion.pulseMillis / 6),
                    ),
                    label = "dot$i",
                )
                // Alpha comes before clip and background, so the whole dot fades.
                Box(Modifier.size(7.dp).alpha(a).clip(CircleShape).background(Palette.secondary))
            }
        }
    }
}
