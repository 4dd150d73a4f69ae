/*
 * Keeps an in-memory copy of the notification list and an unread count as state flows, filled by
 * refresh from the notifications endpoint. open, markAllRead, dismiss and clear change the local
 * list and count at once, then send the matching request on a background coroutine whose failure
 * is ignored. Silent notifications never count toward unread, and every decrement is clamped at
 * zero.
 */
package company.thetool.everything.nav

import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.int_
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

object NotificationsStore {
    /**
     * SupervisorJob keeps one failed request from cancelling the other requests launched in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _items = MutableStateFlow<List<AppNotification>>(emptyList())
    /** Full notification list. */
    val items: StateFlow<List<AppNotification>> = _items
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread
    /** True once the first refresh completed, whether or not it succeeded. */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded

    suspend fun refresh() {
        // Any failure becomes null, so a failed refresh keeps the current items and count but
        // still marks loaded.
        val root = runCatching { Api.getJson("/api/notifications") }.getOrNull()
        if (root == null) {
            _loaded.value = true
            return
        }
        val list = (root as? JsonObject)?.get("notifications") as? JsonArray
        _items.value =
            list?.mapNotNull { runCatching { AppJson.json.decodeFromJsonElement(AppNotification.serializer(), it) }.getOrNull() }
                ?: emptyList()
        // Without a server total, count only unread rows that aren't silent.
        _unread.value = root.int_("unread")
            ?: _items.value.count { it.isUnread && !it.isSilent }
        _loaded.value = true
    }

    /** Marks it read if needed and returns its href. */
    fun open(n: AppNotification): String? {
        if (n.isUnread) {
            setRead(setOf(n.id))
            // The local state is updated before this request is sent, so the row shows as read at
            // once.
            scope.launch { runCatching { Api.postJson("/api/notifications/read", mapOf("id" to n.id)) } }
        }
        return n.href
    }

    fun markAllRead() {
        val ids = _items.value.filter { it.isUnread }.map { it.id }.toSet()
        setRead(ids)
        // Forces zero even if the server-reported total was higher than what setRead cleared.
        _unread.value = 0
        scope.launch { runCatching { Api.postJson("/api/notifications/read", mapOf("all" to true)) } }
    }

    fun dismiss(n: AppNotification) {
        _items.value = _items.value.filterNot { it.id == n.id }
        // Only an unread, non-silent row was counted, so only that case lowers the count.
        if (n.isUnread && !n.isSilent) _unread.value = (_unread.value - 1).coerceAtLeast(0)
        scope.launch { runCatching { Api.deleteJson("/api/notifications", mapOf("id" to n.id)) } }
    }

    fun clear(rows: List<AppNotification>) {
        // Equal size counts as clearing every row: 3 of 3 rows sends one delete-all request, while
        // 2 of 3 sends two single deletes.
        if (rows.size == _items.value.size) {
            _items.value = emptyList()
            _unread.value = 0
            scope.launch { runCatching { Api.deleteJson("/api/notifications", mapOf("all" to true)) } }
        } else {
            rows.forEach { dismiss(it) }
        }
    }

    private fun setRead(ids: Set<String>) {
        val now = Instant.now().toString()
        var cleared = 0
        _items.value = _items.value.map {
            // Rows already read are left as they are; marking 3 ids where one is already read and
            // one is silent lowers unread by 1.
            if (it.id in ids && it.readAt == null) {
                if (!it.isSilent) cleared++
                it.copy(readAt = now)
            } else {
                it
            }
        }
        _unread.value = (_unread.value - cleared).coerceAtLeast(0)
    }
}
