/*
 * Draws the message at list index i, flagging it as the viewer's own and as grouped with the entry
 * before it, and hands a remembered delete action to MessageRow.
 */
package company.thetool.everything.features.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class MessagingChatItem(private val items: List<JsonObject>, private val me: String, private val scope: CoroutineScope, private val messages: MutableState<List<JsonObject>>): @Composable (LazyItemScope, Int) -> Unit {
    @Composable override operator fun invoke(item: LazyItemScope, i: Int) {
        val m = items[i]
        val senderId = str(m, "user_id")
        // Only the sender id is lowercased, so me must already be lowercase to match; a missing
        // user_id never counts as mine.
        val mine = senderId?.lowercase() == me
        // Group consecutive same-sender messages.
        val grouped = grouped(messages.value.getOrNull(i - 1), m)
        val action = remember(scope, m) { DeleteMessageAction(m, scope, messages) }
        MessageRow(m, grouped, mine, action)
    }
}
