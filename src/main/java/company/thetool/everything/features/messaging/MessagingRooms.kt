/*
 * Adds the room list's rows to a lazy list: section emits a header item and one row per room,
 * keyed by title and id, and RoomRow shows the room's mark, name and unread count.
 * MessagingLoadingItem fills the list with placeholder rows while the rooms load.
 */
package company.thetool.everything.features.messaging

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.CountBadge
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/** A titled group of rooms; nothing when [rooms] is empty. */
internal fun LazyListScope.section(title: String, rooms: List<MessagingRoom>, open: (MessagingRoom) -> Unit) {
    // An empty group adds no header either.
    if (rooms.isEmpty()) return
    item(key = "section-$title") {
        Text(
            title.uppercase(),
            Modifier.padding(start = Metrics.gutter, end = Metrics.gutter, top = 18.dp, bottom = 6.dp),
            style = Type.sans(11.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = 0.55f)),
        )
    }
    // Keys join title and room id, so the same room in two sections keeps distinct keys.
    items(rooms, key = { "$title-${it.id}" }) { room -> RoomRow(room) { open(room) } }
}

/** One room: a # mark or the person's avatar, the name, and the unread count. */
@Composable
private fun RoomRow(room: MessagingRoom, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().tap(onClick = onClick).padding(horizontal = Metrics.gutter, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Direct messages show an avatar from the name; channels show the messaging icon.
        if (room.isDM) Avatar(name = room.name, size = 28.dp) else IconView(Icon.navMessaging, 20.dp, tint = Palette.ink.copy(alpha = 0.6f))
        // Unread rooms show a semibold name; long names end in an ellipsis on one line.
        Text(
            room.name,
            Modifier.weight(1f),
            style = Type.sans(15.sp, if (room.unread > 0) FontWeight.SemiBold else FontWeight.Normal, Palette.ink),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The badge only shows for a positive count.
        if (room.unread > 0) CountBadge(room.unread)
    }
}

/** Placeholder rows while the rooms load. */
@Composable
internal fun LazyItemScope.MessagingLoadingItem() {
    // Six one-line rows with an icon lead.
    SkelRows(count = 6, lead = SkelLead.IconLead(), lines = 1)
}
