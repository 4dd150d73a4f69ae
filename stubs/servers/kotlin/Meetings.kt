// Stand-in for the product API's calendar and recordings paths (api.example), not the real server and no calendar
// provider behind it: a meeting the composer sends (`POST /api/calendar/events`) becomes an event in the calendar's
// shape (the picked place and colour in its private properties), kept in the resource store at that path; an edit (`PATCH /api/calendar/events/<id>`) rewrites that event;
// the event list answers the caller's own events overlapping `timeMin`..`timeMax`, by start, at most `maxResults`
// (`/api/calendar/team-events` also those of the teammates named in `userIds`: `/api/calendar/team-members`, the
// other members of the caller's workspace, with their profiles); and
// the recordings are the PostgREST stand-in's `videos` rows that are not tutorials, which the Recordings tab deletes
// directly: `GET /api/videos/recordings`, the library's `GET /api/videos` and a video's `GET /api/videos/<id>` read them;
// a transcript edit (`PATCH /api/videos/<id>/transcript`) is merged into the `transcript` its page reads, and a deleted
// recording's transcript goes with its row. A recording's share links (`/api/videos/<id>/share`: made with a token,
// listed, revoked by `share_id`) are kept at that path, the newest one's token the video's `share_token` (none once
// all are revoked); a clip (`POST /api/videos/<id>/clips`) is a new `videos` row.
// A meeting type's booked count (`GET /api/calendar/booking-links?includeCounts=true`) adds the meetings sent with it.
// A meeting sent (or edited) with `addGoogleMeet` gets a Meet link of its own (`hangoutLink`), the event's join link;
// an edit sent with it false drops the link.
// An invite answered (`POST /api/calendar/events/<id>/rsvp`) sets the caller's own guest entry's `responseStatus`.
// A new event has its `iCalUID`, under which its sheet's attachments (`/api/calendar/attachments`) are kept and listed.
// A repeating event (the composer's Repeats rules) is listed as its occurrences in the range (the days its rule gives, from its start),
// each naming its series (`recurringEventId`), a later one as `<id>_<its start>`, which an edit (moved as far as the occurrence,
// its rule's BYDAY or BYMONTHDAY with it) or delete takes to the series.
// The meeting categories (`/api/meeting-categories`) and custom recording types (`/api/recording-types`) a recording
// is filed under are kept at their paths; the list shows each recording's.
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

class MeetingsApi(private val tables: Tables, private val auth: AuthStandIn, private val store: MutableMap<String, JsonElement>) {

    /** The answer for [path] on the product API, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val p = path.trimEnd('/')
        return when {
            p == "/api/videos/recordings" && request.method == "GET" ->
                json(200, buildJsonObject { put("recordings", JsonArray(recordings())) }.toString())
            // The library's list and a video's page read the same rows, unless an answer is stored at the path itself.
            p == "/api/videos" && request.method == "GET" && store[VIDEOS] == null ->
                json(200, JsonArray(recordings().let { r -> request.requestUrl!!.queryParameter("limit")?.toIntOrNull()?.let { r.take(it) } ?: r }).toString())
            p.startsWith("/api/videos/") && p.count { it == '/' } == 3 && request.method == "GET" && store["$VIDEOS/${p.substringAfterLast('/')}"] == null ->
                synchronized(tables) { tables.byId("videos", p.substringAfterLast('/')) }?.let { json(200, buildJsonObject { put("video", it) }.toString()) }
            // A deleted recording's transcript goes with its row.
            p.startsWith("/api/videos/") && p.endsWith("/transcript") && p.count { it == '/' } == 4 && request.method == "GET" && gone(p.split('/')[3]) ->
                synchronized(store) { store.remove("$VIDEOS/${p.split('/')[3]}/transcript") }.let { json(404, """{"error":"Not found"}""") }
            p.startsWith("/api/videos/") && p.endsWith("/transcript") && p.count { it == '/' } == 4 && request.method == "PATCH" ->
                synchronized(store) { transcript(p.removeSuffix("/transcript").substringAfterLast('/'), body) }
            // A recording's share links, each with a token of its own; one revoked by its id.
            p.startsWith("/api/videos/") && p.endsWith("/share") && p.count { it == '/' } == 4 && request.method == "POST" -> synchronized(store) {
                val link = buildJsonObject {
                    put("id", UUID.randomUUID().toString()); put("token", UUID.randomUUID().toString().replace("-", "").take(16))
                    put("video_id", p.split('/')[3]); put("created_at", Instant.now().toString()); put("views", 0)
                }
                store["api.example$p"] = JsonArray((store["api.example$p"] as? JsonArray).orEmpty() + link)
                shareToken(p.split('/')[3], link["token"])
                json(200, buildJsonObject { put("share", link) }.toString())
            }
            p.startsWith("/api/videos/") && p.endsWith("/share") && p.count { it == '/' } == 4 && request.method == "DELETE" -> synchronized(store) {
                val links = (store["api.example$p"] as? JsonArray).orEmpty()
                val id = request.requestUrl!!.queryParameter("share_id")
                if (links.none { Tables.text((it as? JsonObject)?.get("id")) == id }) json(404, """{"error":"Not found"}""")
                else { store["api.example$p"] = JsonArray(links.filter { Tables.text((it as? JsonObject)?.get("id")) != id })
                    shareToken(p.split('/')[3], ((store["api.example$p"] as JsonArray).lastOrNull() as? JsonObject)?.get("token")); json(200, """{"ok":true}""") }
            }
            // A clip is a recording of its own: a `videos` row over its part of the source.
            p.startsWith("/api/videos/") && p.endsWith("/clips") && p.count { it == '/' } == 4 && request.method == "POST" -> synchronized(tables) {
                val source = tables.byId("videos", p.split('/')[3]) ?: return@synchronized json(404, """{"error":"Not found"}""")
                val from = Tables.text(body["start_ms"])?.toLongOrNull() ?: 0L
                val to = Tables.text(body["end_ms"])?.toLongOrNull() ?: 0L
                if (to <= from) return@synchronized json(400, """{"error":"A clip ends after it starts"}""")
                val clip = tables.insert("videos", mapOf(
                    "title" to (body["title"] ?: source["title"] ?: JsonNull), "owner_id" to (source["owner_id"] ?: JsonNull),
                    "parent_video_id" to (source["id"] ?: JsonNull), "clip_start_ms" to JsonPrimitive(from), "clip_end_ms" to JsonPrimitive(to),
                    "duration_ms" to JsonPrimitive(to - from), "file_url" to (source["file_url"] ?: JsonNull),
                    "meeting_source" to (source["meeting_source"] ?: JsonNull), "created_at" to JsonPrimitive(Instant.now().toString()),
                ))
                json(200, buildJsonObject { put("clip", clip) }.toString())
            }
            // A meeting type's booked count: the bookings kept with it and the meetings made with it.
            p == "/api/calendar/booking-links" && request.method == "GET" && request.requestUrl!!.queryParameter("includeCounts") == "true" && store[LINKS] is JsonArray ->
                json(200, JsonArray(kept(LINKS).map { l -> JsonObject(l + ("booked_count" to JsonPrimitive((Tables.text(l["booked_count"])?.toIntOrNull() ?: 0) +
                    events().count { Tables.text(it["booking_link_id"]) == Tables.text(l["id"]) }))) }).toString())
            // An event's attachments (by its iCalUID): a link added is kept, listed as {attachments} and removed by its id.
            p == "/api/calendar/attachments" && request.method == "GET" -> json(200, buildJsonObject { put("attachments", JsonArray(kept(ATTACHMENTS)
                .filter { Tables.text(it["icalUid"]) == request.requestUrl!!.queryParameter("icalUid") })) }.toString())
            p == "/api/calendar/attachments" && request.method == "POST" -> synchronized(store) {
                val item = JsonObject(body + ("id" to JsonPrimitive(UUID.randomUUID().toString())))
                store[ATTACHMENTS] = JsonArray(kept(ATTACHMENTS) + item); json(200, item.toString())
            }
            p == "/api/calendar/attachments" && request.method == "DELETE" -> synchronized(store) {
                store[ATTACHMENTS] = JsonArray(kept(ATTACHMENTS).filter { Tables.text(it["id"]) != request.requestUrl!!.queryParameter("id") }); json(200, """{"ok":true}""")
            }
            p == "/api/calendar/events" && request.method == "GET" -> list(request)
            // The teammates whose calendars can be overlaid, and their events (`userIds`) with the caller's own.
            p == "/api/calendar/team-members" && request.method == "GET" -> json(200, buildJsonObject { put("members", JsonArray(teammates(auth.userId(request)).map { m ->
                buildJsonObject { put("user_id", m["id"] ?: JsonNull); put("name", m["full_name"] ?: JsonNull); put("email", m["email"] ?: JsonNull); put("avatar_url", m["avatar_url"] ?: JsonNull) } })) }.toString())
            p == "/api/calendar/team-events" && request.method == "GET" -> list(request)
            p == "/api/calendar/events" && request.method == "POST" -> synchronized(store) { create(request, body) }
            // An answer to an invite is the caller's own responseStatus among the event's guests.
            p.startsWith("/api/calendar/events/") && p.endsWith("/rsvp") && p.count { it == '/' } == 5 && request.method == "POST" ->
                synchronized(store) { rsvp(p.split('/')[4], request, body) }
            p.startsWith("/api/calendar/events/") && p.count { it == '/' } == 4 && request.method == "PATCH" ->
                synchronized(store) { update(p.substringAfterLast('/'), body) }
            // An occurrence (`<series id>_<its start>`, not an event stored under that id) is deleted with its series.
            p.startsWith("/api/calendar/events/") && p.count { it == '/' } == 4 && '_' in p && request.method == "DELETE" &&
                events().none { Tables.text(it["id"]) == p.substringAfterLast('/') } -> synchronized(store) {
                store[EVENTS] = JsonArray(events().filter { Tables.text(it["id"]) != p.substringAfterLast('/').substringBefore('_') }); json(200, """{"ok":true}""")
            }
            // The workspace's meeting categories (a new one's value is its label) and custom recording types.
            p == "/api/meeting-categories" && request.method == "GET" -> json(200, buildJsonObject { put("categories", JsonArray(kept(CATEGORIES))) }.toString())
            p == "/api/meeting-categories" && request.method == "POST" -> synchronized(store) {
                val label = Tables.text(body["label"])?.trim().takeUnless { it.isNullOrEmpty() } ?: return@synchronized json(400, """{"error":"A label is required"}""")
                val category = kept(CATEGORIES).firstOrNull { Tables.text(it["value"]) == label } ?: JsonObject(body + mapOf(
                    "id" to JsonPrimitive(UUID.randomUUID().toString()), "value" to JsonPrimitive(label), "label" to JsonPrimitive(label),
                )).also { store[CATEGORIES] = JsonArray(kept(CATEGORIES) + it) }
                json(200, category.toString())
            }
            p == "/api/recording-types" && request.method == "GET" -> json(200, buildJsonObject { put("types", JsonArray(kept(TYPES))) }.toString())
            p == "/api/recording-types" && request.method == "POST" -> synchronized(store) {
                val name = Tables.text(body["name"])?.trim().takeUnless { it.isNullOrEmpty() } ?: return@synchronized json(400, """{"error":"A name is required"}""")
                val type = buildJsonObject { put("id", UUID.randomUUID().toString()); put("kind", "custom"); put("name", name); put("color", "#E4DCF0") }
                store[TYPES] = JsonArray(kept(TYPES) + type)
                json(200, buildJsonObject { put("type", type) }.toString())
            }
            else -> null
        }
    }

    /** The video's `share_token` (what its Copy link copies): its newest share link's token, none once all are revoked. */
    private fun shareToken(id: String, token: JsonElement?) = synchronized(tables) {
        tables.indexById("videos", id).takeIf { it >= 0 }?.let { tables.rows("videos")[it] = JsonObject(tables.rows("videos")[it] + ("share_token" to (token ?: JsonNull))) }
    }

    private fun kept(key: String) = (store[key] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    /** The recordings: the `videos` rows that are not tutorials (the rows the Recordings tab deletes), newest first,
     *  each with its category (its transcript's meeting type) and its recording type as the list shows them. */
    private fun recordings(): List<JsonObject> = synchronized(tables) {
        tables.rows("videos").filter { Tables.text(it["is_tutorial"]) != "true" }.sortedByDescending { Tables.text(it["created_at"]).orEmpty() }
    }.map { row ->
        val id = Tables.text(row["id"])
        val category = ((store["$VIDEOS/$id/transcript"] as? JsonObject)?.get("transcript") as? JsonObject)?.get("meeting_type")
        val type = Tables.text(row["recording_type_id"])?.let { t -> kept(TYPES).firstOrNull { Tables.text(it["id"]) == t } }
            ?: Tables.text(row["recording_type"])?.let { buildJsonObject { put("kind", it) } }
        JsonObject(row + listOfNotNull(category?.let { "category" to it }, "recording_type" to (type ?: JsonNull)))
    }

    /** Whether video [id] is neither a `videos` row nor stored at its path. */
    private fun gone(id: String) = store["$VIDEOS/$id"] == null && synchronized(tables) { tables.byId("videos", id) } == null

    /** A transcript edit (notes, action items, the meeting type) merged into the recording's stored `transcript`,
     *  where its page reads it back. */
    private fun transcript(id: String, body: JsonObject): MockResponse {
        val key = "$VIDEOS/$id/transcript"
        val kept = store[key] as? JsonObject
        if (kept == null && store["$VIDEOS/$id"] == null && synchronized(tables) { tables.byId("videos", id) } == null) {
            return json(404, """{"error":"Not found"}""")
        }
        val merged = JsonObject((kept?.get("transcript") as? JsonObject).orEmpty() + body)
        store[key] = JsonObject(kept.orEmpty() + ("transcript" to merged))
        return json(200, store[key].toString())
    }

    private fun events() = (store[EVENTS] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    /** When an event starts or ends: its dateTime, or its all-day date at midnight UTC. */
    private fun time(t: JsonElement?): Instant? {
        val o = t as? JsonObject ?: return null
        Tables.text(o["dateTime"])?.let { s -> return runCatching { java.time.OffsetDateTime.parse(s).toInstant() }.getOrNull() }
        return Tables.text(o["date"])?.let { runCatching { LocalDate.parse(it).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull() }
    }

    private fun list(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        fun at(name: String) = url.queryParameter(name)?.let { runCatching { Instant.parse(it) }.getOrNull() ?: runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() }
        val from = at("timeMin")
        val to = at("timeMax")
        val caller = auth.userId(request)
        val team = teammates(caller).mapNotNull { Tables.text(it["id"]) }.filter { it in url.queryParameter("userIds")?.split(',').orEmpty() }
        val kept = events().filter { e -> onCalendarOf(e, caller) || Tables.text(e["owner_user_id"]) in team }.flatMap { occurrences(it, to) }.filter { e ->
            val start = time(e["start"])
            val end = time(e["end"]) ?: start
            // An event that doesn't say when it is stays listed; the calendar decides what to show.
            (from == null || end == null || end > from) && (to == null || start == null || start < to)
        }.sortedBy { time(it["start"]) ?: Instant.MAX }
        val max = url.queryParameter("maxResults")?.toIntOrNull()
        return json(200, JsonArray(if (max != null) kept.take(max) else kept).toString())
    }

    /** The caller's teammates: the profiles of the other members of their workspace. */
    private fun teammates(caller: String?) = synchronized(tables) {
        val ws = Tables.text(tables.byId("profiles", caller)?.get("workspace_id"))
        tables.rows("workspace_members").filter { ws != null && Tables.text(it["workspace_id"]) == ws && Tables.text(it["user_id"]) != caller }
            .mapNotNull { tables.byId("profiles", Tables.text(it["user_id"])) }
    }

    /** A repeating event's occurrences starting from its own start to [to], each an event naming its series (`recurringEventId`):
     *  the first keeps the series' id, a later one is `<id>_<its start>` (as [STAMP], a day alone when all-day). The rules are
     *  the composer's Repeats (FREQ DAILY, WEEKLY with BYDAY, MONTHLY with BYMONTHDAY, YEARLY; INTERVAL), in the calendar's zone. */
    private fun occurrences(e: JsonObject, to: Instant?): List<JsonObject> {
        val rule = Tables.text((e["recurrence"] as? JsonArray)?.firstOrNull())?.takeIf { it.startsWith("RRULE:") }
        val start = time(e["start"])
        if (rule == null || start == null || to == null) return listOf(e)
        val r = rule.removePrefix("RRULE:").split(';').associate { it.substringBefore('=') to it.substringAfter('=') }
        val every = r["INTERVAL"]?.toLongOrNull() ?: 1L
        val allDay = (e["start"] as? JsonObject)?.get("date") != null
        val first = start.atZone(if (allDay) ZoneOffset.UTC else java.time.ZoneId.systemDefault())
        val day0 = first.toLocalDate()
        val length = java.time.Duration.between(start, time(e["end"]) ?: start)
        return generateSequence(0L) { it + 1 }.map { it to first.plusDays(it) }.takeWhile { it.second.toInstant() < to }.filter { (i, at) ->
            val d = at.toLocalDate()
            when (r["FREQ"]) {
                "DAILY" -> i % every == 0L
                "WEEKLY" -> d.dayOfWeek.name.take(2) in (r["BYDAY"]?.split(',') ?: listOf(day0.dayOfWeek.name.take(2))) &&
                    ChronoUnit.WEEKS.between(day0.with(DayOfWeek.MONDAY), d.with(DayOfWeek.MONDAY)) % every == 0L
                "MONTHLY" -> d.dayOfMonth == (r["BYMONTHDAY"]?.toIntOrNull() ?: day0.dayOfMonth) && ChronoUnit.MONTHS.between(day0.withDayOfMonth(1), d.withDayOfMonth(1)) % every == 0L
                "YEARLY" -> d.month == day0.month && d.dayOfMonth == day0.dayOfMonth && (d.year - day0.year) % every == 0L
                else -> i == 0L
            }
        }.map { (i, at) ->
            val t = at.toInstant()
            JsonObject(e + ("recurringEventId" to (e["id"] ?: JsonNull)) + (if (i == 0L) emptyMap<String, JsonElement>() else mapOf("start" to moment(e["start"], t), "end" to moment(e["end"] ?: e["start"], t + length),
                "id" to JsonPrimitive("${Tables.text(e["id"])}_" + if (allDay) at.toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE) else STAMP.format(t)))))
        }.toList()
    }

    /** [like] (a start or end) moved to [t], in its own form: a day when all-day, else a dateTime. */
    private fun moment(like: JsonElement?, t: Instant) = (like as? JsonObject).orEmpty().let { o ->
        JsonObject(o + if (o["date"] != null) "date" to JsonPrimitive(t.atZone(ZoneOffset.UTC).toLocalDate().toString()) else "dateTime" to JsonPrimitive(t.toString()))
    }

    /** A guest as the calendar keeps one: sent as `{email, displayName}` or as a bare address. */
    private fun guest(g: JsonElement): JsonObject? = when (g) {
        is JsonObject -> g
        is JsonPrimitive -> Tables.text(g)?.let { buildJsonObject { put("email", it) } }
        else -> null
    }

    /** The event's fields the composer's body sets: title, times, place, notes, guests, reminder. */
    private fun fields(body: JsonObject): Map<String, JsonElement> = buildMap {
        val allDay = Tables.text(body["allDay"]) == "true"
        fun moment(v: JsonElement?) = Tables.text(v)?.let { s ->
            buildJsonObject { if (allDay) put("date", s.take(10)) else put("dateTime", s) }
        }
        Tables.text(body["title"])?.let { put("summary", JsonPrimitive(it)) }
        moment(body["start"])?.let { put("start", it) }
        moment(body["end"])?.let { put("end", it) }
        body["description"]?.let { put("description", it) }
        body["location"]?.let { put("location", it) }
        body["recurrence"]?.let { put("recurrence", it) }
        body["visibility"]?.let { put("visibility", it) }
        // Show as is the event's transparency: Free is "transparent", Busy "opaque".
        Tables.text(body["showAs"])?.let { put("transparency", JsonPrimitive(if (it == "free") "transparent" else "opaque")) }
        // The meeting type it was sent with (an edit sends none, so it stays), which the type's booked count reads.
        body["bookingLinkId"]?.let { put("booking_link_id", it) }
        (body["attendees"] as? JsonArray)?.let { guests ->
            put("attendees", JsonArray(guests.mapNotNull { g -> guest(g)?.let { JsonObject(it + ("responseStatus" to JsonPrimitive("needsAction"))) } }))
        }
        // The place and colour picked go where the calendar keeps the app's own fields: the event's private properties.
        val kept = (body["meetingLocation"] as? JsonObject).orEmpty().mapNotNull { (k, v) -> LOCATION[k]?.let { it to v } }.toMap() +
            listOf("appColor" to "appColor", "customColorHex" to "appColorHex").mapNotNull { (k, to) -> body[k]?.takeIf { Tables.text(it).orEmpty().isNotEmpty() }?.let { to to it } }
        if (kept.isNotEmpty()) put("extendedProperties", buildJsonObject { put("private", JsonObject(kept)) })
        Tables.text(body["reminderMinutes"])?.toIntOrNull()?.let { m ->
            put("reminders", buildJsonObject {
                put("useDefault", false)
                put("overrides", JsonArray(listOf(buildJsonObject { put("method", "popup"); put("minutes", m) })))
            })
        }
    }

    private fun create(request: RecordedRequest, body: JsonObject): MockResponse {
        if (Tables.text(body["title"]).isNullOrBlank()) return json(400, """{"error":"A title is required"}""")
        val user = tables.byId("profiles", auth.userId(request))
        val id = UUID.randomUUID().toString()
        val event = JsonObject(mapOf(
            "id" to JsonPrimitive(id), "iCalUID" to JsonPrimitive("$id@google.com"), "status" to JsonPrimitive("confirmed"),
            "htmlLink" to JsonPrimitive("https://calendar.example/event/$id"), "created" to JsonPrimitive(Instant.now().toString()),
            "organizer" to buildJsonObject { put("email", user?.get("email") ?: JsonNull); put("self", true) },
            "owner_user_id" to (user?.get("id") ?: JsonNull),
        ) + fields(body) + listOfNotNull(meet(body)))
        store[EVENTS] = JsonArray(events() + event)
        // Every guest is reached: the invites go out from this one calendar.
        val reached = (body["attendees"] as? JsonArray).orEmpty().mapNotNull { g ->
            Tables.text(guest(g)?.get("email"))?.let { buildJsonObject { put("email", it); put("id", id) } }
        }
        return json(200, JsonObject(event + ("created_on" to JsonArray(reached))).toString())
    }

    /** A Meet asked for (`addGoogleMeet`) is the event's `hangoutLink`, a random code as Meet makes one (abc-defg-hij). */
    private fun meet(body: JsonObject) = if (Tables.text(body["addGoogleMeet"]) != "true") null else "hangoutLink" to
        JsonPrimitive("https://meet.google.com/" + listOf(3, 4, 3).joinToString("-") { n -> (1..n).map { ('a'..'z').random() }.joinToString("") })

    private fun update(id: String, body: JsonObject): MockResponse {
        val list = events()
        // An occurrence (`<series id>_<its start>`) edits its series, which moves as far as the occurrence is moved, its rule's days with it.
        val i = indexOf(list, id)
        if (i < 0) return json(404, """{"error":"Event not found"}""")
        val f = fields(body).toMutableMap()
        val was = id.takeIf { Tables.text(list[i]["id"]) != id }?.substringAfter('_', "")?.takeIf { it.isNotEmpty() }?.let { s ->
            if (s.length == 8) LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay().toInstant(ZoneOffset.UTC) else STAMP.parse(s, Instant::from)
        }
        val by = was?.let { w -> time(f["start"])?.let { java.time.Duration.between(w, it) } }
        moved(list[i], was ?: time(list[i]["start"]), time(f["start"]))?.let { f.putIfAbsent("recurrence", it) }
        if (by != null) listOf("start", "end").forEach { k -> time(list[i][k])?.let { f[k] = moment(f[k] ?: list[i][k], it + by) } }
        // An edit that asks for a Meet (addGoogleMeet) gets one if it has none; one sent with addGoogleMeet false loses it.
        val event = if (Tables.text(body["addGoogleMeet"]) == "false") JsonObject(list[i] - "hangoutLink") else list[i]
        val updated = JsonObject(event + f + listOfNotNull(meet(body).takeIf { event["hangoutLink"] == null }) + ("updated" to JsonPrimitive(Instant.now().toString())))
        store[EVENTS] = JsonArray(list.toMutableList().also { it[i] = updated })
        return json(200, updated.jsonObject.toString())
    }

    /** [e]'s recurrence with its rule's days (BYDAY, BYMONTHDAY) moved as far as an occurrence of it is moved, [from] [to] (in the
     *  calendar's zone), so the series is on the day moved to; null when it has none or isn't moved. */
    private fun moved(e: JsonObject, from: Instant?, to: Instant?): JsonArray? {
        val zone = if ((e["start"] as? JsonObject)?.get("date") != null) ZoneOffset.UTC else java.time.ZoneId.systemDefault()
        val day = to?.atZone(zone)?.toLocalDate() ?: return null
        val days = ChronoUnit.DAYS.between(from?.atZone(zone)?.toLocalDate() ?: return null, day)
        val week = DayOfWeek.values().map { it.name.take(2) }
        return (e["recurrence"] as? JsonArray)?.takeIf { days != 0L }?.let { r -> JsonArray(r.map { line ->
            Tables.text(line)?.takeIf { it.startsWith("RRULE:") }?.let { rule -> JsonPrimitive("RRULE:" + rule.removePrefix("RRULE:").split(';').joinToString(";") { part ->
                when (part.substringBefore('=')) {
                    "BYDAY" -> "BYDAY=" + part.substringAfter('=').split(',').joinToString(",") { d -> if (d in week) week[(week.indexOf(d) + days).mod(7)] else d }
                    "BYMONTHDAY" -> "BYMONTHDAY=${day.dayOfMonth}"
                    else -> part
                }
            }) } ?: line
        }) }
    }

    /** The index in [list] of event [id], else of the series [id] is an occurrence of (`<series id>_<its start>`); -1 for neither. */
    private fun indexOf(list: List<JsonObject>, id: String) =
        list.indexOfFirst { Tables.text(it["id"]) == id }.takeIf { it >= 0 } ?: list.indexOfFirst { Tables.text(it["id"]) == id.substringBefore('_') }

    /** The caller's guest entry (marked `self`, or by their email) takes the `response` sent. */
    private fun rsvp(id: String, request: RecordedRequest, body: JsonObject): MockResponse {
        val list = events()
        // An occurrence (`<series id>_<its start>`) is answered on its series.
        val i = indexOf(list, id)
        if (i < 0) return json(404, """{"error":"Event not found"}""")
        val email = Tables.text(synchronized(tables) { tables.byId("profiles", auth.userId(request)) }?.get("email"))
        val guests = (list[i]["attendees"] as? JsonArray).orEmpty().map { g ->
            if (g is JsonObject && (Tables.text(g["self"]) == "true" || Tables.text(g["email"]).equals(email, ignoreCase = true)))
                JsonObject(g + ("responseStatus" to (body["response"] ?: JsonNull))) else g
        }
        store[EVENTS] = JsonArray(list.toMutableList().also { it[i] = JsonObject(list[i] + ("attendees" to JsonArray(guests))) })
        return json(200, """{"ok":true}""")
    }

    companion object {
        private const val EVENTS = "api.example/api/calendar/events"
        /** A timed occurrence's start in its id, as Google's calendar writes it (20261216T100000Z). */
        private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
        /** The composer's `meetingLocation` fields under the private property names the app reads them by. */
        private val LOCATION = mapOf("kind" to "locKind", "videoProvider" to "locVideo", "videoLink" to "locLink", "address" to "locAddress",
            "theirNumber" to "locTheirNumber", "theirLabel" to "locTheirLabel", "myNumber" to "locMyNumber")
        private const val VIDEOS = "api.example/api/videos"
        private const val LINKS = "api.example/api/calendar/booking-links"
        private const val CATEGORIES = "api.example/api/meeting-categories"
        private const val TYPES = "api.example/api/recording-types"
        private const val ATTACHMENTS = "api.example/api/calendar/attachments"
    }
}

/** Whether [event] is on [caller]'s own calendar: theirs by `owner_user_id`, or a stored one of none. */
internal fun onCalendarOf(event: JsonObject, caller: String?) = Tables.text(event["owner_user_id"]).let { it == null || it == caller }
