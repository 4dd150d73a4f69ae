package company.thetool.everything.features.social

import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.Db
import company.thetool.everything.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * The phone's own Reddit connection.
 *
 * Every request to Reddit made here leaves **this device** carrying **your**
 * session cookies.
 */
object RedditPhone {

    internal data class Reply(
        val ok: Boolean,
        val status: Int,
        val text: String,
        val json: Any?,
        val error: String?,
    )

    internal val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    val isConnected: Boolean get() = RedditCookies.hasSession

    // Runs one request off the main thread. A network failure comes back as
    // status 0 with the error message instead of throwing.
    private suspend fun send(r: RedditWeb.Request): Reply = withContext(Dispatchers.IO) { sendRedditRequest(r) }

    /** Fetches one reddit.com JSON document. Fails on a bad URL, an error reply or non-JSON. */
    suspend fun fetchJson(url: String): Result<Any?> {
        if (!RedditWeb.isAllowedUrl(url)) return Result.failure(IllegalArgumentException("Invalid URL"))
        val reply = send(RedditWeb.jsonGet(url, RedditCookies.header()))
        if (!reply.ok) {
            // A 401 here means the session has expired; tell the session so.
            if (reply.status == 401) RedditSession.noteExpired()
            return Result.failure(
                IllegalStateException(
                    if (reply.status == 0) reply.error ?: "reddit 403" else "reddit ${reply.status}"
                )
            )
        }
        return reply.json?.let { Result.success(it) }
            ?: Result.failure(IllegalStateException("reddit returned non-JSON"))
    }

    // --- modhash ---------------------------------------------------------------

    private var modhash: String? = null

    private suspend fun modhash(force: Boolean = false): String? {
        // The cached modhash is reused until a write reports it stale.
        if (!force) modhash?.let { return it }
        val me = fetchJson("https://www.reddit.com/api/me.json").getOrNull()
        return RedditWeb.modhash(me)?.also { modhash = it }
    }

    // --- write pacing ------------------------------------------------------------
    //
    // Spaces writes out: each one is scheduled a random 1-3 seconds after the
    // previous one.

    private val pace = kotlinx.coroutines.sync.Mutex()
    private var nextWrite = 0L

    private suspend fun beforeWrite() {
        val wait: Long
        pace.withLock {
            val now = System.currentTimeMillis()
            wait = nextWrite - now
            // The wait is taken from the old slot before the slot moves on, so the first write,
            // with nextWrite at 0, never waits. With now 10_000 and nextWrite 11_500, this write
            // waits 1_500 ms and the next slot lands 1_000 to 2_999 ms after 11_500.
            nextWrite = maxOf(now, nextWrite) + kotlin.random.Random.nextLong(1_000, 3_000)
        }
        // Sleeping outside the lock lets concurrent writers reserve their own later slots
        // meanwhile.
        if (wait > 0) delay(wait)
    }

    data class WriteResult(
        val ok: Boolean,
        val thingId: String? = null,
        val url: String? = null,
        val error: String? = null,
    )

    /**
     * Performs one write action through [RedditWeb]. Retries **once** on a
     * stale modhash.
     */
    suspend fun write(action: String, args: Map<String, Any?>): WriteResult {
        val (plan, refusal) = RedditWeb.writePlan(action, args)
        /**
         * A null plan with no refusal text is reported as bad args.
         */
        if (plan == null) return WriteResult(false, error = refusal ?: "bad args")

        return formPost(plan.first, plan.second, retry = true)
    }

    private suspend fun formPost(
        path: String,
        fields: List<Pair<String, String>>,
        retry: Boolean,
    ): WriteResult {
        // Without a modhash no request is made and no write slot is reserved.
        val uh = modhash() ?: return WriteResult(false, error = "Not signed in to Reddit in this browser")
        beforeWrite()
        val reply = send(RedditWeb.formPost(path, fields, uh, RedditCookies.header()))
        if (reply.status == 0) return WriteResult(false, error = reply.error ?: "reddit request failed")
        if (!reply.ok) return WriteResult(false, error = "reddit ${reply.status}")

        return when (val o = RedditWeb.formOutcome(reply.text)) {
            is RedditWeb.FormOutcome.Ok -> WriteResult(true, o.thingId, o.url)
            // A stale modhash clears the cache, fetches a fresh one and retries with retry false,
            // so a second stale reply ends as USER_REQUIRED rather than looping.
            RedditWeb.FormOutcome.StaleModhash -> {
                if (!retry) return WriteResult(false, error = "USER_REQUIRED")
                modhash = null
                modhash(force = true)
                formPost(path, fields, retry = false)
            }
            is RedditWeb.FormOutcome.Failed -> WriteResult(false, error = o.message)
        }
    }

    // --- sync / send -------------------------------------------------------------

    /** The signed-in Reddit username, or null if it can't be found. */
    suspend fun whoAmI(): String? {
        // A username already known to the session avoids a request.
        RedditSession.username.value?.let { return it }
        return RedditWeb.username(fetchJson("https://www.reddit.com/api/me.json").getOrNull())
    }

    /** Hands a raw listing to the backend; returns the message count it reports, or 0. */
    private suspend fun appSync(body: Any, me: String, sentOnly: Boolean): Int {
        val args = mutableMapOf<String, Any?>(
            "raw" to AppJson.parse(body.toString()),
            "selfUsername" to me,
        )
        if (sentOnly) args["sentOnly"] = true
        // A backend failure is swallowed, so a sync can report 0 without throwing.
        val result: Any? = runCatching { Api.postJson("/api/reddit/dm/sync", args) }.getOrNull()
        // The count must be a JSON number. A quoted value, a missing field or a failed call all
        // give 0.
        return (result as? JsonObject)?.get("messages")?.toString()?.toIntOrNull() ?: 0
    }

    /**
     * Syncs the phone's own Reddit inbox and sent items into the app. Throws
     * when not signed in or when the inbox can't be fetched.
     */
    suspend fun syncInbox(limit: Int = 100): Int {
        // The cookie check comes first so a signed-out phone makes no network call.
        if (!isConnected) throw IllegalStateException("Not signed in to Reddit on this phone")
        val me = whoAmI() ?: throw IllegalStateException("Not signed in to Reddit on this phone")

        val inbox = fetchJson(RedditWeb.messagesUrl(limit))
        val inboxBody = inbox.getOrElse { throw IllegalStateException(it.message ?: "Reddit returned no message listing") }
        // The total is inbox messages plus sent messages as counted by the backend.
        var count = appSync(inboxBody ?: throw IllegalStateException("Reddit returned no message listing"), me, sentOnly = false)

        // Sent items are secondary: failing to fetch them doesn't fail the sync.
        fetchJson(RedditWeb.sentUrl(limit)).getOrNull()?.let {
            count += appSync(it, me, sentOnly = true)
        }
        return count
    }

    suspend fun sendDm(conversationId: String, text: String) {
        if (!isConnected) throw IllegalStateException("Not signed in to Reddit on this phone")
        // Whitespace-only text is rejected, but the length limit counts the untrimmed text.
        if (text.trim().isEmpty()) throw IllegalStateException("Message is empty")
        if (text.length > 10_000) throw IllegalStateException("Reddit messages are limited to 10000 characters")

        // Reads the conversation from the app's own table.
        val conv = Db.from("reddit_conversations")
            .select("peer_username, last_thread_id")
            .eq("id", conversationId).single().execute().json
        // A missing thread id means no earlier thread, so a new message is composed to the peer.
        val threadId = str(conv, "last_thread_id")
        val peer = str(conv, "peer_username")

        // With a known thread, reply under it; otherwise compose a new message
        // to the peer.
        val result =
            if (threadId == null) {
                if (peer == null) throw IllegalStateException("Reddit conversation has no one to write to")
                write("compose", mapOf("to" to peer, "subject" to "Hello", "text" to text))
            } else {
                write("pm_reply", mapOf("thingId" to threadId, "text" to text))
            }
        if (!result.ok) throw IllegalStateException(result.error ?: "Reddit didn't send it")

        // Pull our own sent items back into the app.
        whoAmI()?.let { me ->
            fetchJson(RedditWeb.sentUrl(25)).getOrNull()?.let {
                appSync(it, me, sentOnly = true)
            }
        }
        // Sending marks the conversation as read; a failure here is ignored.
        runCatching {
            Db.from("reddit_conversations")
                .update(mapOf("unread_count" to 0, "is_read" to true))
                .eq("id", conversationId).execute()
        }
    }

    const val SIGNED_OUT = "Not signed in to Reddit on this phone"
}
