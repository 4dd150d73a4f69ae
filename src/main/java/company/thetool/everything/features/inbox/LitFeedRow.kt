/*
 * Draws one conversation as an InboxRow wrapped in LitRow, which gets the lit flag, and wires its
 * gestures to FeedState. A tap opens the conversation together with the whole list, a long press
 * sets menuOpen, and the select toggle edits state.selected.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.tap

@Composable
internal fun LitFeedRow(
    lit: Boolean,
    convo: InboxConversation,
    state: FeedState,
    list: List<InboxConversation>,
    tab: InboxTab,
    menuOpen: MutableState<Boolean>
) {
    LitRow(lit) {
        // The remember keys rebuild the click, select and status lambdas when state or convo
        // change, so each acts on the current conversation.
        InboxRow(
            convo = convo,
            modifier = Modifier.tap(
                pressedScale = 0.99f,
                pressedAlpha = 1f,
                onLongPress = remember { { menuOpen.value = true } },
                onClick = remember(state, convo, list) {
                    { state.open(convo, list) }
                }
            ),
            feedMode = tab == InboxTab.Feed,
            selected = state.selected.contains(convo.id),
            onToggleSelect = remember(state, convo) {
                {
                    Haptic.selection()
                    // Assigns a new collection instead of changing it in place: {a} toggled with b
                    // becomes {a, b}, and toggling b again gives {a}.
                    state.selected = if (state.selected.contains(convo.id)) {
                        state.selected - convo.id
                    } else {
                        state.selected + convo.id
                    }
                }
            },
            onSetStatus = remember(state, convo) {
                { s -> state.setStatus(convo, s) }
            }
        )
    }
}
