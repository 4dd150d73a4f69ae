package company.thetool.everything.features.brief

import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Cache
import company.thetool.everything.data.Db
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.features.agent.agentScope
import java.net.URLEncoder
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Reads and writes for the daily brief (fetch, generation, feedback, decide,
// promote, etc.), so the ViewModel only deals with UI state.
object BriefService {
    val timeZone: String
        get() = ZoneId.systemDefault().id

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** GET /api/home/brief?tz=... (workspace-scoped). Returns the payload and raw body. */
    suspend fun fetch(): Pair<BriefResponse, String> {
        // A zone id like "America/New_York" is encoded as "America%2FNew_York".
        val raw = Api.raw("GET", "/api/home/brief?tz=${enc(timeZone)}", workspace = true)
        // The raw body is returned alongside the parsed payload because it is the same form that
        // cached() parses, so it can be handed to store() unchanged.
        return BriefResponse.parse(AppJson.parse(raw)) to raw
    }

    /** POST /api/home/brief — kicks off generation (optionally forced or revised). */
    suspend fun start(force: Boolean = false, revise: Boolean = false): BriefResponse {
        val body = buildMap<String, Any?> {
            put("tz", timeZone)
            // The force and revise keys are only present when true, never sent as false.
            if (force) put("force", true)
            if (revise) put("revise", true)
        }
        val el = Api.postJson("/api/home/brief", body, timeoutSec = 90)
        return BriefResponse.parse(el)
    }

    /** POST /api/home/brief with feedback — returns the revised brief. */
    suspend fun feedback(line: String, note: String): BriefResponse {
        val body = mapOf(
            "tz" to timeZone,
            "feedback" to listOf(mapOf("line" to line, "note" to note)),
        )
        return BriefResponse.parse(Api.postJson("/api/home/brief", body, timeoutSec = 90))
    }

    /** Fire-and-forget deep-dive nudge — see [deepDiveNudge]. */
    fun nudgeDeepDive() {
        // Launched in agentScope rather than the caller's scope, so it keeps running after the
        // caller is cancelled. Its result and errors are not returned.
        agentScope.launch { BriefServiceNudgeDeepDive()(this) }
    }

    /** PATCH /api/home/brief/item — sets a To-do's state. */
    suspend fun setTodoState(briefId: String, itemId: String, state: BriefTodoState) {
        Api.patchJson(
            "/api/home/brief/item",
            mapOf(
                "briefId" to briefId,
                "itemId" to itemId,
                "section" to "todos",
                "state" to state.raw,
            ),
        )
    }

    /** PATCH … promote a To-do into a task — returns the task id. */
    suspend fun promote(briefId: String, itemId: String): String? {
        val el = Api.patchJson(
            "/api/home/brief/item",
            mapOf(
                "briefId" to briefId,
                "itemId" to itemId,
                "section" to "todos",
                "promote" to true,
            ),
        )
        return el.str("promotedTaskId")
    }

    data class Decision(val ok: Boolean?, val state: String?, val message: String?)

    /** POST an approval decision for a pending action. */
    suspend fun decide(briefId: String, actionId: String, approve: Boolean): Decision {
        val el = Api.postJson(
            "/api/home/brief/action",
            mapOf(
                "briefId" to briefId,
                "actionId" to actionId,
                "decision" to if (approve) "approve" else "dismiss",
            ),
        )
        return Decision(el.b("ok"), el.s("state"), el.s("message"))
    }

    /** PATCH /api/home/brief/edit — returns the updated payload, or null when the response has none. */
    suspend fun edit(
        briefId: String,
        section: String,
        id: String? = null,
        field: String? = null,
        value: String? = null,
        remove: Boolean = false,
    ): BriefPayload? {
        val body = buildMap<String, Any?> {
            put("briefId", briefId)
            put("section", section)
            if (id != null) put("id", id)
            if (field != null) put("field", field)
            if (value != null) put("value", value)
            if (remove) put("remove", true)
        }
        val payloadEl = Api.patchJson("/api/home/brief/edit", body).o("payload") ?: return null
        return BriefPayload.parse(payloadEl)
    }

    /** Fetch brief history. */
    suspend fun versions(): List<BriefVersion> {
        val el = Api.getJson("/api/home/brief/versions?limit=40", workspace = true)
        // Versions that fail to parse are dropped individually.
        return el.list("versions").mapNotNull { e -> runCatching { BriefVersion.parse(e) }.getOrNull() }
    }

    /**
     * GET /api/calendar/events for today (local midnight → +1 day). Events that
     * fail to parse are skipped; cancelled events and ones without a start are dropped.
     */
    suspend fun todaysEvents(): List<BriefCalendarEvent> {
        // plusDays(1) on a zoned time keeps local midnight, so on a daylight-saving change day the
        // window spans 23 or 25 hours.
        val start = LocalDate.now(ZoneId.systemDefault()).atStartOfDay(ZoneId.systemDefault())
        val end = start.plusDays(1)
        val fmt = DateTimeFormatter.ISO_INSTANT
        // ISO_INSTANT output contains colons, which are sent as %3A.
        val timeMin = enc(fmt.format(start.toInstant()))
        val timeMax = enc(fmt.format(end.toInstant()))
        val path = "/api/calendar/events?timeMin=$timeMin&timeMax=$timeMax&maxResults=20"
        val el = Api.getJson(path, workspace = true)
        // A non-array response gives an empty list. Each event is parsed on its own, so one bad
        // entry does not drop the rest.
        val items = if (el is JsonArray) el.asList().mapNotNull { runCatching { BriefCalendarEvent.parse(it) }.getOrNull() } else emptyList()
        return items.filter { it.status != "cancelled" && it.start != null }
    }

    /** POST /api/calendar/attendees-records — records for up to 20 attendee e-mails. */
    suspend fun attendeeRecords(emails: List<String>): Map<String, BriefAttendeeRecord> {
        if (emails.isEmpty()) return emptyMap()
        // Only the first 20 addresses are sent, and any beyond that get no record.
        val el = Api.postJson("/api/calendar/attendees-records", mapOf("emails" to emails.take(20)))
        val attendees = el.o("attendees") as? JsonObject ?: return emptyMap()
        return attendees.mapNotNull { (key, v) ->
            val id = v.s("id") ?: return@mapNotNull null
            key to BriefAttendeeRecord(id = id, name = v.s("name"), imageUrl = v.s("image_url"))
        }.toMap()
    }

    /** Conversations awaiting the user's reply, sorted descending. */
    suspend fun waitingOnYou(): List<WaitingConversation> {
        val path = "/api/inbox/feed?awaiting=you&limit=8&skip_count=1&exclude_bulk=1&exclude_handled=1"
        val el = Api.getJson(path, workspace = true)
        val items = el.list("conversations").mapNotNull { runCatching { WaitingConversation.parse(it) }.getOrNull() }
        // A null lastMessageAt sorts as smallest, so those conversations come last.
        return items.sortedWith(WaitingOnYouDescending())
    }

    /** POST /api/home/waiting/dismiss — dismisses (or with [undo], restores) a waiting thread. */
    suspend fun dismissWaiting(
        convo: WaitingConversation,
        undo: Boolean = false,
    ) {
        Api.postJson(
            "/api/home/waiting/dismiss",
            buildMap<String, Any?> {
                put("channel", convo.channel)
                put("conversationRef", convo.conversationRef)
                put("undo", undo)
                // lastMessageAt is omitted when null, while undo is always sent, even when false.
                convo.lastMessageAt?.let { put("lastMessageAt", it) }
            },
        )
    }

    // -- generation preflight (reads the user's chosen agent path) --

    private fun statusColumn(agent: String): String = when (agent) {
        "openai", "codex" -> "codex_cli_status"
        "cursor" -> "cursor_cli_status"
        else -> "claude_cli_status"
    }

    suspend fun preferredAgent(): String {
        val uid = AppSession.userId ?: return "claude"
        // A signed-out session, a failed query or a null column all fall back to "claude".
        return runCatching {
            Db.from("profiles").select("preferred_agent").eq("id", uid).single().execute().json.str("preferred_agent")
        }.getOrNull() ?: "claude"
    }

    data class SignedOutMachine(val deviceId: String, val phrase: String)

    /**
     * Looks up the user's non-revoked machines (up to 8, most recently seen first)
     * and reads the `*_cli_status` column for [agent]. Returns null when nothing is
     * paired, when any machine is `ok`, or when none is `auth_required`; otherwise
     * the first signed-out machine.
     */
    suspend fun signedOutMachine(agent: String): SignedOutMachine? {
        val col = statusColumn(agent)
        /**
         * A failed query is treated as no machines, so the preflight returns null instead of
         * surfacing the error.
         */
        val rows: List<JsonObject> = runCatching {
            Db.from("imessage_devices")
                .select("id, platform, device_label, $col")
                .isNull("revoked_at")
                .order("last_seen_at", false)
                .limit(8)
                .execute()
                .rows
        }.getOrNull().orEmpty()
        if (rows.isEmpty()) return null
        /**
         * This check comes before the auth_required lookup, so one machine reporting ok suppresses
         * the prompt even when another machine needs sign-in.
         */
        if (rows.any { it.str(col) == "ok" }) return null
        val authRequired = rows.firstOrNull { it.str(col) == "auth_required" } ?: return null
        val phrase = if (authRequired.str("platform") == "windows") "your PC" else "your Mac"
        /**
         * The device label is used only when several machines exist, to tell them apart. A single
         * machine, or one with no label, gets the generic phrase.
         */
        val named = if (rows.size > 1) authRequired.str("device_label") ?: phrase else phrase
        return SignedOutMachine(authRequired.str("id") ?: return null, named)
    }

    /** Queue a login request on the signed-out machine. */
    suspend fun requestSignIn(agent: String, deviceId: String): Boolean {
        // Any failure maps to false, and the response body is ignored.
        return runCatching {
            Api.patchJson(
                "/api/imessage/pair",
                mapOf("deviceId" to deviceId, "request" to "login", "agent" to agent),
            )
        }.isSuccess
    }

    // -- today disk cache --

    private val cacheKey: String get() = "brief-${LocalDate.now()}"

    /**
     * The key uses the device's local date, so a body stored yesterday is never read today. A
     * cached body that no longer parses yields null instead of throwing.
     */
    fun cached(): BriefResponse? = Cache.getRaw(cacheKey)?.let { runCatching { BriefResponse.parse(AppJson.parse(it)) }.getOrNull() }
    fun store(raw: String) = Cache.putRaw(cacheKey, raw)

    internal fun JsonElement.asList(): List<JsonElement> = (this as? JsonArray) ?: emptyList()
}
