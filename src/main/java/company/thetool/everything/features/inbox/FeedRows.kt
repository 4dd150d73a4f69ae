package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelPanelRows
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.launch

/**
 * One feed tab's rows: each a swipe row ([ConversationItem]: star, archive or read, and its menu),
 * the skeleton before the first page, the empty state and a failed load's retry.
 */
@Composable
internal fun FeedRows(
    state: FeedState,
    tab: InboxTab,
    openRow: MutableState<String?>,
    onlyLinked: MutableState<Boolean>,
    padding: PaddingValues,
) {
    val scope = rememberCoroutineScope()
    val list = state.filtered(state.rows ?: emptyList())
    LazyColumn(Modifier.fillMaxSize(), contentPadding = padding) {
        items(list.size, key = ConversationKey({ _, c -> (c as InboxConversation).id }, list), contentType = ConversationContentType(list)) { i ->
            // A row near the end asks for the next page.
            LaunchedEffect(i, list.size) { loadMoreNearEnd(i, list, state, onlyLinked) }
            ConversationItem(list, state, openRow, list, tab)(this, i)
        }
        if (state.rows == null) item("loading") { InboxRowsSkeleton() }
        else if (list.isEmpty() && state.failed == null) item("empty") { FeedEmptyItem(state) }
        state.failed?.let { msg ->
            item("failed") { InboxErrorRetry(msg, full = list.isEmpty()) { scope.launch { reloadFeed(state, onlyLinked) } } }
        }
    }
}

/** The feed's empty state: nothing at all, or nothing under the quick filters. */
@Composable
internal fun FeedEmpty(state: FeedState) {
    val narrowed = state.filterActive || state.unreadOnly.value || state.search.value.isNotBlank()
    Text(if (narrowed) "No conversations match these filters" else "No conversations",
        Modifier.fillMaxWidth().padding(32.dp), style = Type.sans(14.sp, color = Palette.secondary))
}

/** Placeholder bubbles while a conversation's messages load: a mail thread's few long ones, a chat's more. */
@Composable
internal fun ThreadSkeleton(channel: InboxChannel) = SkelPanelRows(if (channel == InboxChannel.Email) 2 else 4)
