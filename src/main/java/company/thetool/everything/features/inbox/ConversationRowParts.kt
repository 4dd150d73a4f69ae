package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PanelRow
import company.thetool.everything.ui.kit.collectAsStateValue

/** The row inside the swipe ([LitFeedRow]): a tap opens the conversation in the card stack, a long press its menu. */
@Composable
internal fun SwipeRowContent(
    highlighted: Boolean,
    c: InboxConversation,
    state: FeedState,
    list: List<Any?>,
    tab: InboxTab,
    menuOpen: MutableState<Boolean>,
) = LitFeedRow(highlighted, c, state, list.filterIsInstance<InboxConversation>(), tab, menuOpen)

/** The row's menu: star, read state, for email archive, and the workspace's statuses to set (or clear). */
@Composable
internal fun InboxRowMenu(c: InboxConversation, state: FeedState, onDone: () -> Unit) {
    PanelRow(if (c.isStarred == true) "Unstar" else "Star", Icon.star) { state.toggleStar(c); onDone() }
    PanelRow(if (c.isUnread) "Mark as read" else "Mark as unread", Icon.check) { state.toggleRead(c); onDone() }
    if (c.channel == InboxChannel.Email) {
        PanelRow("Archive", Icon.archive) { state.archive(c); onDone() }
    }
    InboxStatusBook.statuses.collectAsStateValue().filter { it.id != c.statusId }.forEach { s ->
        PanelRow("Status: ${s.name}", Icon.flag) { state.setStatus(c, s.id); onDone() }
    }
    if (c.statusId != null) PanelRow("Clear status", Icon.flag) { state.setStatus(c, null); onDone() }
}
