/*
 * Builds the room list from community_channels. load reads every channel and the user's
 * last_read_at for each from community_channel_members, then counts each room's unread messages
 * concurrently before publishing the whole list at once. rooms then filters that list by scope and
 * search text. MessagingPeople caches sender profiles under lowercased ids, and markRead writes
 * the read time that unread later counts from.
 */
package company.thetool.everything.features.messaging

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Dates
import company.thetool.everything.data.Db
import company.thetool.everything.data.bool
import company.thetool.everything.data.str
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

/** One channel or direct message of `community_channels`, with the messages the user has not read. */
data class MessagingRoom(
    val id: String,
    val name: String,
    /** "internal" (the team) or "community". */
    val scope: String,
    val isDM: Boolean,
    val unread: Int = 0,
) {
    fun href(): String = "/messaging?channel=$id"

    companion object {
        fun of(row: JsonObject, unread: Int = 0): MessagingRoom {
            // A missing or false is_dm makes a channel and picks the Untitled fallback name.
            val dm = row.bool("is_dm") == true
            return MessagingRoom(
                id = row.str("id").orEmpty(),
                name = row.str("name") ?: if (dm) "Direct message" else "Untitled",
                scope = row.str("scope") ?: "internal",
                isDM = dm,
                unread = unread,
            )
        }
    }
}

/** The room list of the messaging screen: every channel the user can see, with unread counts. */
class MessagingModel {
    var search by mutableStateOf("")
    /**
     * Turns true after the first load whether it succeeded or failed.
     */
    var loaded by mutableStateOf(false)
        private set
    private var all by mutableStateOf<List<MessagingRoom>>(emptyList())

    /** The rooms of [scope] whose name holds the search text. */
    fun rooms(scope: String): List<MessagingRoom> {
        val q = search.trim()
        // A blank search keeps every room of the scope; matching ignores case.
        return all.filter { it.scope == scope && (q.isEmpty() || it.name.contains(q, ignoreCase = true)) }
    }

    suspend fun load() {
        val me = AppSession.userId?.lowercase()
        runCatching {
            val rows = Db.from("community_channels").select("id, name, scope, is_dm").order("name").execute().rows
            // Maps channel id to the user's last read time; when signed out, every room counts as
            // never read.
            val reads = if (me == null) emptyMap() else Db.from("community_channel_members")
                .select("channel_id, last_read_at").eq("user_id", me).execute().rows
                .associate { it.str("channel_id") to it.str("last_read_at") }
            coroutineScope {
                // One count query per room, run concurrently; each failure gives 0, so one room
                // cannot fail the load.
                rows.map { row -> async { MessagingRoom.of(row, unread(row.str("id").orEmpty(), me, reads[row.str("id")])) } }.awaitAll()
            }
        }.onSuccess { all = it }
        // A failed read keeps the previous list.
        loaded = true
    }

    /** Messages of others in [channelId] after [lastRead] (all of them when the room was never read). */
    private suspend fun unread(channelId: String, me: String?, lastRead: String?): Int = runCatching {
        // An exact count of undeleted messages; head() below asks for the count without the rows.
        var q = Db.from("community_messages").select("id", count = Db.Count.Exact).eq("channel_id", channelId).isNull("deleted_at")
        // Without a user, the user's own messages are counted too.
        if (me != null) q = q.neq("user_id", me)
        // Strictly after the last read; no read mark counts the whole channel.
        if (lastRead != null) q = q.gt("created_at", lastRead)
        q.head().execute().count.toInt()
    }.getOrDefault(0)
}

/** Names and avatars of message senders (`profiles`), fetched once each. */
internal object MessagingPeople {
    /**
     * An observable map, so rows showing a name recompose when the profile arrives.
     */
    private val known = mutableStateMapOf<String, JsonObject>()
    private val asked = mutableSetOf<String>()

    fun name(id: String?): String? = id?.let { known[it.lowercase()]?.str("full_name") ?: known[it.lowercase()]?.str("email") }
    fun avatar(id: String?): String? = id?.let { known[it.lowercase()]?.str("avatar_url") }

    suspend fun fetch(ids: Collection<String>) {
        // asked.add is false for ids already requested, so each id is queried at most once while
        // requests succeed.
        val missing = ids.map { it.lowercase() }.filter { asked.add(it) }
        if (missing.isEmpty()) return
        // A failed read removes these ids from asked so a later fetch retries them.
        runCatching { Db.from("profiles").select("id, full_name, email, avatar_url").`in`("id", missing).execute().rows }
            .onSuccess { rows -> rows.forEach { r -> r.str("id")?.let { known[it.lowercase()] = r } } }
            .onFailure { asked.removeAll(missing.toSet()) }
    }
}

/** Marks [channelId] read up to now for [me]. */
suspend fun markRead(me: String, channelId: String) {
    // No user id means no write; any failure of the upsert is ignored.
    if (me.isEmpty()) return
    runCatching {
        // Upserts on channel_id and user_id, so each member has one read row that moves forward.
        Db.from("community_channel_members")
            .upsert(mapOf("channel_id" to channelId, "user_id" to me, "last_read_at" to Dates.iso()), onConflict = "channel_id,user_id", returnRow = false)
            .execute()
    }
}
