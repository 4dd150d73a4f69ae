/*
 * Draws a destructive menu row whose click hides the menu and then deletes this chat from the
 * store.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.MenuRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.DeleteChatMenuItem(
    menu: MutableState<Boolean>,
    scope: CoroutineScope,
    store: AgentChatStore,
    chat: AgentChat,
) {
    // The menu is hidden before launching, and because deleteChat suspends, the deletion runs in
    // the given scope without blocking the click.
    val delete: () -> Unit = {
        menu.value = false
        scope.launch { store.deleteChat(chat.id) }
    }
    MenuRow("Delete chat", Icon.trash, destructive = true, onClick = delete)
}
