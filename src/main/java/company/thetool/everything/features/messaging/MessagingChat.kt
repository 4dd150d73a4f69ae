/*
 * Shows one channel's messages and keeps them current. A realtime subscription on the messages
 * table, limited to this channel, hands inserts and updates to subscribeChat along with the same
 * list state that loadOlder, send and delete change. That list runs oldest to newest: loadOlder
 * puts each older page in front, using the oldest created_at as a cursor, and send appends the
 * inserted row. visible drops deleted rows and those whose visible_to names another user, and
 * grouped decides when a row drops its header. Every list state is keyed by channelId, so opening
 * another channel starts from an empty list.
 */
package company.thetool.everything.features.messaging

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Dates
import company.thetool.everything.data.Db
import company.thetool.everything.data.Realtime
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Composer
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.time.Duration

private const val PAGE_SIZE = 50
private const val MESSAGES = "community_messages"

/** One channel's conversation: older pages load at the top, new messages arrive live, the composer sends. */
@Composable
fun MessagingChatScreen(channelId: String) {
    // Lowercased, since visible compares it with a lowercased visible_to; empty when no user is
    // signed in.
    val me = remember { AppSession.userId?.lowercase().orEmpty() }
    val scope = rememberCoroutineScope()
    // Keyed by channelId, so a new channel resets the list, and with the states below also its
    // paging, room and draft.
    val messages = remember(channelId) { mutableStateOf<List<JsonObject>>(emptyList()) }
    val hasMore = remember(channelId) { mutableStateOf(true) }
    val room = remember(channelId) { mutableStateOf<MessagingRoom?>(null) }
    var draft by remember(channelId) { mutableStateOf("") }
    val list = rememberLazyListState()

    // Keyed by channelId: the subscription is built anew for each channel, and the returned
    // ChatDisposable, given the job and the channel, is what the effect runs on disposal.
    DisposableEffect(channelId) {
        val ch = Realtime.channel("messaging:$channelId")
        // Limits both change streams to rows whose channel_id equals this channel.
        val filter = "channel_id=eq.$channelId"
        val inserts = ch.postgres(MESSAGES, "INSERT", filter)
        val updates = ch.postgres(MESSAGES, "UPDATE", filter)
        val job = scope.launch { subscribeChat(ch, inserts, updates, me, channelId, messages) }
        ChatDisposable(job, ch)
    }
    // Names for every sender shown.
    LaunchedEffect(messages.value.size) { MessagingPeople.fetch(messages.value.mapNotNull { str(it, "user_id") }.toSet()) }
    // A new last message (the first page, a send, a live arrival) scrolls to the bottom.
    val lastId = messages.value.lastOrNull()?.let { str(it, "id") }
    // While hasMore is true the older item sits at index 0, so the last message is one further on:
    // 50 messages give index 50, else 49.
    LaunchedEffect(lastId) { if (lastId != null) list.scrollToItem(messages.value.size - 1 + if (hasMore.value) 1 else 0) }

    // Falls back to a generic title until the room row is read.
    Page(title = room.value?.name ?: "Messaging") { pad ->
        Column(Modifier.fillMaxSize().padding(top = pad.calculateTopPadding(), bottom = pad.calculateBottomPadding())) {
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list) {
                // hasMore starts true, so this item is present on entry and stays until a short
                // page clears the flag.
                if (hasMore.value) item(key = "older") { OlderMessagesItem(channelId, messages, PAGE_SIZE, hasMore, room, me) }
                val items = messages.value
                // The empty text only shows once paging has ended with no rows, never while the
                // first page is pending.
                if (items.isEmpty() && !hasMore.value) item(key = "empty") {
                    Text("No messages yet.", Modifier.fillMaxWidth().padding(vertical = 50.dp), style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.55f)), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                }
                // Called directly: the row class is invoked as its own type, not through the function interface.
                val row = MessagingChatItem(items, me, scope, messages)
                // Rows are keyed by message id, falling back to the index for rows without one.
                items(
                    items.size,
                    key = IndexedItemKey({ i, m -> str(m as JsonObject, "id") ?: "row-$i" }, items),
                    contentType = IndexedContentType(items),
                ) { i -> row(this, i) }
            }
            // The draft is cleared before the send finishes and is not restored if it fails.
            Composer(
                text = draft,
                onTextChange = { draft = it },
                onSend = { body ->
                    draft = ""
                    scope.launch { send(channelId, me, body, messages) }
                },
                placeholder = "Message ${room.value?.name ?: ""}".trim(),
            )
        }
    }
}

/** Posts [body] to the channel and shows it at once (the live insert is then skipped as a repeat). */
private suspend fun send(channelId: String, me: String, body: String, messages: MutableState<List<JsonObject>>) {
    // Surrounding whitespace is dropped, and a blank body sends nothing.
    val text = body.trim()
    if (text.isEmpty()) return
    runCatching {
        Db.from(MESSAGES).insert(mapOf("channel_id" to channelId, "user_id" to me, "content" to text)).single().execute().obj
    }.onSuccess { row ->
        if (row != null && messages.value.none { str(it, "id") == str(row, "id") }) messages.value = messages.value + row
        // The user's own send also marks the channel read.
        markRead(me, channelId)
    }.onFailure { Toasts.error("Could not send the message") }
}

/**
 * The page of up to [pageSize] messages before the oldest one loaded (the newest page when none
 * is), put in front. The room's row is read with the first page, and the room marked read.
 */
suspend fun loadOlder(
    channelId: String, pageSize: Int, messages: MutableState<List<JsonObject>>,
    hasMore: MutableState<Boolean>, room: MutableState<MessagingRoom?>, me: String,
) {
    // Taken before the page changes the list, so only the first load marks the room read.
    val first = messages.value.isEmpty()
    // The room row is read once; a failed read leaves it null and is tried again on the next page.
    if (room.value == null) {
        runCatching { Db.from("community_channels").select("id, name, scope, is_dm").eq("id", channelId).maybeSingle().execute().obj }
            .getOrNull()?.let { room.value = MessagingRoom.of(it) }
    }
    val oldest = messages.value.firstOrNull()?.let { str(it, "created_at") }
    val page = runCatching {
        var q = Db.from(MESSAGES).select("*").eq("channel_id", channelId)
        // Strictly older than the cursor, so the oldest loaded row is not fetched again.
        if (oldest != null) q = q.lt("created_at", oldest)
        // Newest first with a limit picks the pageSize messages just before the cursor; they are
        // reversed to oldest first below.
        q.order("created_at", ascending = false).limit(pageSize).execute().rows
    }.getOrElse { if (it !is CancellationException) Toasts.error("Could not load messages"); return }
    // A full page means more may remain: 50 of 50 keeps the older item, 37 removes it; hidden rows
    // still count toward the page.
    hasMore.value = page.size == pageSize
    val known = messages.value.mapNotNull { str(it, "id") }.toSet()
    // Rows already listed, for example from a live insert, are dropped by id before the page goes
    // in front.
    messages.value = page.reversed().filter { visible(me, it) && str(it, "id") !in known } + messages.value
    if (first) markRead(me, channelId)
}

/** Whether [m] shows in the conversation: not deleted, and not meant for someone else only. */
fun visible(me: String, m: JsonObject): Boolean {
    if (str(m, "deleted_at") != null) return false
    // Without visible_to a message shows to everyone; with it, only to that user, compared in
    // lower case.
    val only = str(m, "visible_to") ?: return true
    return only.lowercase() == me
}

/** Whether [m] follows [prev] from the same sender within five minutes, so it is shown without a header. */
fun grouped(prev: JsonObject?, m: JsonObject): Boolean {
    // A first row, another sender or an unreadable time always starts a new group.
    if (prev == null || str(prev, "user_id") != str(m, "user_id")) return false
    val a = Dates.parse(str(prev, "created_at")) ?: return false
    val b = Dates.parse(str(m, "created_at")) ?: return false
    // The gap is taken either way round: rows at 10:00 and 10:04:59 group, 10:00 and 10:05 do not.
    return Duration.between(a, b).abs() < Duration.ofMinutes(5)
}

/** Deletes [m] (marks it deleted, so other readers drop it too) and takes it off the list. */
internal fun delete(scope: CoroutineScope, messages: MutableState<List<JsonObject>>, m: JsonObject) {
    val id = str(m, "id") ?: return
    scope.launch {
        // A soft delete that sets deleted_at; the row leaves the local list only after the update
        // succeeds.
        runCatching { Db.from(MESSAGES).update(mapOf("deleted_at" to Dates.iso()), returnRow = false).eq("id", id).execute() }
            .onSuccess { messages.value = messages.value.filter { str(it, "id") != id } }
            .onFailure { Toasts.error("Could not delete the message") }
    }
}

/**
 * One message: the sender's avatar, name and time unless [grouped] under the one before, then the
 * text. A long press on one's own message offers to delete it ([delete]).
 */
@Composable
fun MessageRow(m: JsonObject, grouped: Boolean, mine: Boolean, delete: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    val userId = str(m, "user_id")
    // Falls back to You or Someone until MessagingPeople has the sender's profile.
    val name = MessagingPeople.name(userId) ?: if (mine) "You" else "Someone"
    Row(
        Modifier
            .fillMaxWidth()
            .tap(haptic = false, pressedScale = 1f, onLongClick = if (mine) ({ menu = true }) else null, onClick = {})
            .padding(start = Metrics.gutter, end = Metrics.gutter, top = if (grouped) 2.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The spacer matches the avatar's 34dp so grouped text lines up with the header's text.
        if (grouped) Spacer(Modifier.width(34.dp)) else Avatar(name = name, imageUrl = MessagingPeople.avatar(userId), size = 34.dp)
        Column(Modifier.weight(1f)) {
            if (!grouped) Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(name, style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink))
                Text(Dates.messageTime(str(m, "created_at")), style = Type.sans(11.sp, color = Palette.ink.copy(alpha = 0.45f)))
            }
            // A deleted row still in the list shows this placeholder instead of its content.
            if (str(m, "deleted_at") != null) {
                Text("This message was deleted.", style = Type.sans(14.sp, color = Palette.muted).copy(fontStyle = FontStyle.Italic))
            } else {
                Text(str(m, "content").orEmpty(), style = Type.sans(15.sp, color = Palette.ink, lineHeight = 21.sp))
            }
        }
        Box {
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("Delete message", color = Palette.danger) }, onClick = { menu = false; delete() })
            }
        }
    }
}
