/*
 * Draws one chat's row in the agent history list from the shared AgentChatStore. The row is tinted
 * when its chat is the active one, shows a pulsing dot while its id is among the running chats,
 * and then shows the title and a relative timestamp. A tap runs OpenChatAction, and a long press
 * opens an anchored menu whose Delete entry closes the menu and launches the store's deleteChat on
 * the caller's scope.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.rememberFlag
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A row in the history list, its appearance tracks whether a run is going in that chat. */
@Composable
internal fun HistoryItem(s: AgentChatStore, scope: CoroutineScope, chat: AgentChat) {
    // Selection is worked out by comparing ids against the store's activeChatId, so only the store
    // decides which row is tinted.
    val selected = chat.id == s.activeChatId
    // The menu flag belongs to this row alone, so a long press opens only this row's menu;
    // dismissing the menu or choosing Delete clears the flag again.
    val menuOpen = rememberFlag()
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(ContinuousShape(12.dp))
                .background(if (selected) Palette.ink.copy(alpha = 0.06f) else Color.Transparent)
                .tap(
                    pressScale = 1f,
                    onLongPress = { menuOpen.value = true },
                    onSelect = remember(s, chat) { OpenChatAction(s, chat) },
                )
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A pulsing dot while the chat is running.
            if (chat.id in s.runningChatIds) {
                SkeletonPulse {
                    Box(Modifier.size(8.dp).background(Palette.ink, CircleShape))
                }
            }
            // A null title and an empty title both fall back to "New chat". The weight gives the
            // title the space left after the dot and the time, and maxLines keeps a long title on
            // one line.
            Text(
                text = chat.title?.takeIf { it.isNotEmpty() } ?: "New chat",
                modifier = Modifier.weight(1f),
                maxLines = 1,
                style = Type.sans(16.sp, color = Palette.ink),
            )
            // The relative time label.
            Text(AgentTime.relative(chat.updatedAt), style = Type.sans(13.sp, color = Palette.secondary))
        }
        // The context menu hangs off the row it came from.
        AnchoredPanel(
            expanded = menuOpen.value,
            onDismiss = { menuOpen.value = false },
            width = 220.dp,
        ) {
            Column {
                MenuRow("Delete", Icon.trash, destructive = true) {
                    menuOpen.value = false
                    // The menu is closed before the deletion is launched, so it does not wait for
                    // the suspend call; deleteChat runs on the scope passed in, not on one created
                    // here.
                    scope.launch { s.deleteChat(chat.id) }
                }
            }
        }
    }
}
