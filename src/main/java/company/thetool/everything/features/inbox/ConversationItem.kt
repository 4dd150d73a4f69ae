/*
 * Renders one inbox conversation row for a lazy list, reading the conversation from items by
 * index. The row content sits inside a SwipeRow: the leading swipe toggles the star, and the
 * trailing swipe archives email conversations or toggles read state for the other channels. An
 * AnchoredPanel menu is placed below the row. Every row built by one instance gets the same
 * openRow state, while each row remembers its own menuOpen flag.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PanelPlacement
import company.thetool.everything.ui.kit.SwipeAction
import company.thetool.everything.ui.kit.SwipeRow

/**
 * The `itemsIndexed` row body: an animated [Box] holding a [SwipeRow] (star on one side, archive or
 * read/unread on the other) and the row's [AnchoredPanel] menu.
 */
internal class ConversationItem(
    private val items: List<Any?>,
    private val scope: FeedState,
    private val openRow: MutableState<String?>,
    private val list: List<Any?>,
    private val tab: InboxTab,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // An index out of range or an item that is not an InboxConversation throws here.
        val conversation = items[index] as InboxConversation
        // For example, with selected = {a} and focusedId = b, rows a and b are both highlighted.
        val isHighlighted = scope.selected.contains(conversation.id) || conversation.id == scope.focusedId
        // The flag starts closed and lasts as long as this row stays in the composition.
        val menuOpen = remember { mutableStateOf(false) }
        // `animateItem()` with its default specs animates the row when its position changes.
        Box(modifier = with(lazyItemScope) { Modifier.animateItem() }, contentAlignment = Alignment.TopStart) {
            // Each action object is remembered per scope and conversation, so it is rebuilt when
            // either one changes. A null isStarred counts as unstarred, so the row offers Star.
            SwipeRow(
                id = conversation.id,
                openId = openRow,
                leading = SwipeAction(
                    icon = Icon.star,
                    title = if (conversation.isStarred == true) "Unstar" else "Star",
                    tint = InboxMetrics.star,
                    perform = remember(scope, conversation) { ToggleStarAction(scope, conversation) },
                ),
                trailing = if (conversation.channel == InboxChannel.Email) {
                    // Only Email conversations get Archive as their trailing action.
                    SwipeAction(
                        icon = Icon.archive,
                        title = "Archive",
                        tint = Palette.sage,
                        perform = remember(scope, conversation) { ArchiveAction(scope, conversation) },
                    )
                } else {
                    // The title names the change the swipe makes, so an unread row shows Read.
                    SwipeAction(
                        icon = Icon.check,
                        title = if (conversation.isUnread) "Read" else "Unread",
                        tint = Palette.accent,
                        perform = remember(scope, conversation) { ToggleReadAction(scope, conversation) },
                    )
                },
            ) {
                // The row content gets the same menuOpen state that the panel below reads.
                SwipeRowContent(isHighlighted, conversation, scope, list, tab, menuOpen)
            }
            AnchoredPanel(
                expanded = menuOpen.value,
                onDismiss = { menuOpen.value = false },
                placement = PanelPlacement.Below,
            ) {
                // Finishing an action from the menu closes the panel, just as dismissing it does.
                InboxRowMenu(conversation, scope, onDone = { menuOpen.value = false })
            }
        }
    }
}
