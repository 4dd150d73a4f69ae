/*
 * Turns a message id into an animated scroll of a lazy list to that message's position.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Unknown ids do nothing, and the lookup uses the messages list the callback was built with.
 */
internal fun messageScroller(
    messages: List<InboxMessage>,
    scope: CoroutineScope,
    listState: LazyListState,
): (String) -> Unit = { id ->
    val idx = messages.indexOfFirst { it.id == id }
    if (idx >= 0) scope.launch { scrollToMessage(listState, idx) }
}
