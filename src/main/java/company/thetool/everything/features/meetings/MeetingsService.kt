/*
 * Wraps the meetings backend for calendar events, briefs, inbox touches, attachments, calendar
 * sources, contact suggestions, booking links, custom-domain origins and videos, sending requests
 * through Api and decoding replies with AppJson. The object holds no state, so its methods can be
 * called in any order. List reads decode each element on its own, which drops bad entries without
 * losing the rest. Many lookups turn request or decode failures into null or an empty list, but
 * writes and several strict reads let errors reach the caller. Video deletion goes straight to the
 * Db table instead of the HTTP API.
 */
package company.thetool.everything.features.meetings

import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.Db
import company.thetool.everything.data.str
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Meetings data: calendar, briefs, attachments, booking links and videos.
 */
object MeetingsService {

    /** Percent-encoder that writes spaces as `%20`. */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** The calendar range query; team events when a user and team ids are given. */
    suspend fun events(
        from: Instant,
        to: Instant,
        max: Int,
        userId: String?,
        teamUserIds: List<String>,
        fresh: Boolean = false,
    ): List<MtgEvent> {
        // Each ISO timestamp is percent-encoded by enc, so a character such as ':' arrives as %3A
        // and can't be read as URL syntax.
        val range = "timeMin=${enc(MtgDate.iso(from))}&timeMax=${enc(MtgDate.iso(to))}&maxResults=$max"
        // The team endpoint is used only when there is a user id and at least one team id, and the
        // caller comes first: userId "u1" with team ["u2","u3"] sends userIds=u1%2Cu2%2Cu3.
        val path = if (userId != null && teamUserIds.isNotEmpty()) {
            "/api/calendar/team-events?$range&userIds=${enc((listOf(userId) + teamUserIds).joinToString(","))}"
        } else {
            "/api/calendar/events?$range"
        }
        val raw = Api.getJson(path, fresh = fresh)
        // A reply that is not a JSON array, such as an error object, yields an empty list instead
        // of throwing.
        val arr = raw as? JsonArray ?: return emptyList()
        // Decoding one element at a time means a malformed event is skipped. Cancelled events are
        // removed only after decoding.
        return arr.mapNotNull { runCatching { AppJson.json.decodeFromJsonElement<MtgEvent>(it) }.getOrNull() }
            .filter { it.status != "cancelled" }
    }

    /** The Agenda view window: from today to the start of the month six months ahead. */
    suspend fun agendaEvents(fresh: Boolean = false): List<MtgEvent> {
        // timeMin is the start of today, not of the month. The month start is used only to build
        // the end of the window.
        val today = MtgDate.day(Instant.now())
        val start = MtgDate.startOfMonth(today)
        // The end of the window is the first day of the month six months after the current one: on
        // the 14th of month M, start is the 1st of M and timeMax is the start of the 1st of M+6.
        val windowDays = MtgDate.startOfDay(start.plusMonths(6))
        val raw = Api.getJson(
            "/api/calendar/events?timeMin=${enc(MtgDate.iso(MtgDate.startOfDay(today)))}&timeMax=${enc(MtgDate.iso(windowDays))}&maxResults=250",
            fresh = fresh,
        )
        val arr = raw as? JsonArray ?: return emptyList()
        return arr.mapNotNull { runCatching { AppJson.json.decodeFromJsonElement<MtgEvent>(it) }.getOrNull() }
            .filter { it.status != "cancelled" }
    }

    /** Resolve attendees to contact records. */
    suspend fun attendees(list: List<MtgAttendee>): MtgAttendeesResponse? {
        // The attendee key is sent as the email, and attendees with an empty key are left out. The
        // display name is preferred over the email, is trimmed, and is omitted when blank.
        val payload = list.mapNotNull { a ->
            val email = a.key.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            buildMap<String, String> {
                put("email", email)
                (a.displayName ?: a.email)?.trim()?.takeIf { it.isNotEmpty() }?.let { put("displayName", it) }
            }
        }
        // No request is made when nothing is left to resolve.
        if (payload.isEmpty()) return null
        // A failed request and a failed decode both give null.
        return runCatching {
            val raw = Api.postJson("/api/calendar/attendees-records", mapOf("attendees" to payload))
            AppJson.json.decodeFromJsonElement<MtgAttendeesResponse>(raw)
        }.getOrNull()
    }

    suspend fun rsvp(eventId: String, response: MtgResponse) {
        Api.postJson("/api/calendar/events/${enc(eventId)}/rsvp", mapOf("response" to response.raw))
    }

    suspend fun deleteEvent(ev: MtgEvent) {
        var path = "/api/calendar/events/${enc(ev.id ?: "")}"
        // The accountId query parameter is added only when the event has a source account.
        ev.sourceAccountId?.let { path += "?accountId=${enc(it)}" }
        Api.deleteJson(path)
    }

    /**
     * A non-null editing id PATCHes that existing event. Otherwise a new event is POSTed. The Api
     * call's result is returned.
     */
    suspend fun saveEvent(editing: String?, body: Map<String, Any?>) =
        if (editing != null) Api.patchJson("/api/calendar/events/${enc(editing)}", body)
        else Api.postJson("/api/calendar/events", body)

    /** Move an event to a new time, keeping its calendar account. */
    suspend fun reschedule(ev: MtgEvent, start: Instant, end: Instant) {
        val body = mutableMapOf<String, Any?>("start" to MtgDate.iso(start), "end" to MtgDate.iso(end))
        ev.sourceAccountId?.let { body["calendarAccountId"] = it }
        Api.patchJson("/api/calendar/events/${enc(ev.id ?: "")}", body)
    }

    // MARK: - Briefs

    suspend fun brief(kind: String, id: String): MtgBrief? {
        // The brief is decoded in two stages: the envelope carries the brief as a JSON string,
        // which is parsed again below. Any failure at either stage returns null.
        val resp = runCatching {
            AppJson.json.decodeFromJsonElement<MtgBriefResponse>(Api.getJson("/api/briefs/$kind/$id"))
        }.getOrNull() ?: return null
        val s = resp.brief ?: return null
        val parsed = runCatching { AppJson.json.decodeFromString<MtgBrief>(s) }.getOrNull() ?: return null
        // Only the bullets come from the inner JSON. The timestamp comes from the envelope.
        return MtgBrief(bullets = parsed.bullets, generatedAt = resp.briefGeneratedAt)
    }

    // MARK: - Touches (most-recent inbox conversation with a contact)

    suspend fun lastTouch(contactId: String): MtgTouch? {
        // With limit=1 the server returns at most one conversation, and the first of them, or
        // null, is the touch.
        val raw = runCatching {
            Api.getJson("/api/inbox/entity-conversations?contact_id=${enc(contactId)}&limit=1")
        }.getOrNull() ?: return null
        return runCatching {
            AppJson.json.decodeFromJsonElement<MtgTouchesResponse>(raw).conversations?.firstOrNull()
        }.getOrNull()
    }

    // MARK: - Attachments

    suspend fun attachments(icalUid: String): List<MtgAttachment> {
        // A failed request throws, so the sheet can tell it apart from an event with no attachments.
        val raw = Api.getJson("/api/calendar/attachments?icalUid=${enc(icalUid)}")
        // A decode failure or a missing attachments field gives an empty list. Only request
        // failures propagate.
        return runCatching {
            AppJson.json.decodeFromJsonElement<MtgAttachmentsResponse>(raw).attachments ?: emptyList()
        }.getOrDefault(emptyList())
    }

    suspend fun addLinkAttachment(icalUid: String?, eventId: String?, accountId: String?, url: String?) {
        // icalUid and url may be null. The key eventId is always set to JsonNull, while a given
        // event id travels as syncEventId.
        val body = mutableMapOf<String, Any?>(
            "icalUid" to icalUid,
            "kind" to "link",
            "url" to url,
            "eventId" to JsonNull,
        )
        eventId?.let { body["syncEventId"] = it }
        accountId?.let { body["calendarAccountId"] = it }
        Api.postJson("/api/calendar/attachments", body)
    }

    suspend fun removeAttachment(id: String, eventId: String?, accountId: String?) {
        // Optional parameters are appended only when present: id "a b" with eventId "e1" and no
        // account gives id=a%20b&syncEventId=e1.
        var path = "id=${enc(id)}"
        eventId?.let { path += "&syncEventId=${enc(it)}" }
        accountId?.let { path += "&calendarAccountId=${enc(it)}" }
        Api.deleteJson("/api/calendar/attachments?$path")
    }

    // MARK: - Calendar sources + team

    suspend fun sources(): MtgSourcesResponse? {
        val raw = runCatching { Api.getJson("/api/calendar/sources") }.getOrNull() ?: return null
        return runCatching { AppJson.json.decodeFromJsonElement<MtgSourcesResponse>(raw) }.getOrNull()
    }

    /**
     * The whole list of ids is sent under the single key "hidden".
     */
    suspend fun setHidden(ids: List<String>) {
        Api.patchJson("/api/calendar/sources", mapOf("hidden" to ids))
    }

    suspend fun teamMembers(): List<MtgTeamMember> {
        // Request failures, decode failures and a missing members field all give an empty list.
        val raw = runCatching { Api.getJson("/api/calendar/team-members") }.getOrNull() ?: return emptyList()
        return runCatching {
            AppJson.json.decodeFromJsonElement<MtgTeamMembersResponse>(raw).members ?: emptyList()
        }.getOrDefault(emptyList())
    }

    // MARK: - Attendee suggestions (workspace emails + contacts + team)

    suspend fun internalEmails(): MtgInternalEmails? {
        val raw = runCatching { Api.getJson("/api/workspace/internal-emails") }.getOrNull() ?: return null
        return runCatching { AppJson.json.decodeFromJsonElement<MtgInternalEmails>(raw) }.getOrNull()
    }

    suspend fun searchContacts(q: String): List<MtgContactSuggestion> {
        val raw = runCatching { Api.getJson("/api/contacts/search?q=${enc(q)}") }.getOrNull() ?: return emptyList()
        val arr = raw as? JsonArray ?: return emptyList()
        return arr.mapNotNull { runCatching { AppJson.json.decodeFromJsonElement<MtgContactSuggestion>(it) }.getOrNull() }
    }

    /**
     * The name is always sent, even when null. The email is omitted when it is null or blank.
     */
    suspend fun addContact(name: String?, email: String?): String {
        val body = mutableMapOf<String, Any?>("name" to name)
        if (!email.isNullOrBlank()) body["email"] = email
        val raw = Api.postJson("/api/contacts", body)
        // An empty string is returned when str finds no id in the reply.
        return str(raw, "id") ?: ""
    }

    // MARK: - Booking links

    suspend fun bookingLinks(counts: Boolean): List<MtgBookingLink> {
        val path = if (counts) "/api/calendar/booking-links?includeCounts=true" else "/api/calendar/booking-links"
        // This read always passes fresh = true, whatever the counts flag.
        val raw = Api.getJson(path, fresh = true)
        val arr = raw as? JsonArray ?: return emptyList()
        return arr.mapNotNull { runCatching { AppJson.json.decodeFromJsonElement<MtgBookingLink>(it) }.getOrNull() }
    }

    suspend fun bookingConfig(): MtgBookingConfig {
        // Unlike the lenient lookups, a failed request or a decode error here reaches the caller.
        val raw = Api.getJson("/api/calendar/booking-config?userId=me", fresh = true)
        return AppJson.json.decodeFromJsonElement(raw)
    }

    suspend fun saveBookingConfig(body: Map<String, Any?>) {
        Api.putJson("/api/calendar/booking-config", body)
    }

    suspend fun createBookingLink(body: Map<String, Any?>): MtgBookingLink {
        val raw = Api.postJson("/api/calendar/booking-links", body)
        return AppJson.json.decodeFromJsonElement(raw)
    }

    suspend fun updateBookingLink(id: String?, body: Map<String, Any?>): MtgBookingLink {
        val raw = Api.putJson("/api/calendar/booking-links/$id", body)
        return AppJson.json.decodeFromJsonElement(raw)
    }

    suspend fun deleteBookingLink(id: String) {
        Api.deleteJson("/api/calendar/booking-links/$id")
    }

    // MARK: - Booking origin (custom domains)

    private suspend fun domains(): MtgDomainsPayload? {
        val raw = runCatching { Api.getJson("/api/custom-domain") }.getOrNull() ?: return null
        return runCatching { AppJson.json.decodeFromJsonElement<MtgDomainsPayload>(raw) }.getOrNull()
    }

    private fun active(d: MtgDomainStatus?): String? =
        if (d?.status == "active" && !d.domain.isNullOrEmpty()) "https://${d.domain}" else null

    /** The booking page origin + path. Single server → that + "/book"; booking server → host, no path. */
    suspend fun bookingBase(): Pair<String, String> {
        val d = domains() ?: return "https://app.example" to "/book"
        // In "single" mode an active universal domain wins with the "/book" path. If it is
        // inactive, the code falls through to the booking domain, which is served with an empty
        // path. With neither active, the default origin and "/book" are used.
        if (d.mode == "single")
            active(d.universal)?.let { return it to "/book" }
        active(d.booking)?.let { return it to "" }
        return "https://app.example" to "/book"
    }

    /** The origin used for shared video links. */
    suspend fun videoShareOrigin(): String {
        val d = domains() ?: return "https://app.example"
        // Single mode tries the universal domain first. Otherwise, or if it is inactive, the
        // active video domain is used, and failing that the default origin.
        if (d.mode == "single")
            active(d.universal)?.let { return it }
        return active(d.video) ?: "https://app.example"
    }

    // MARK: - Videos

    suspend fun recordings(): List<MtgRecording> {
        // Recordings sit in an object under "recordings". A different shape gives an empty list,
        // but a failed request throws.
        val raw = Api.getJson("/api/videos/recordings") as? JsonObject ?: return emptyList()
        val arr = raw["recordings"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { runCatching { AppJson.json.decodeFromJsonElement<MtgRecording>(it) }.getOrNull() }
    }

    suspend fun recordingTypes(): List<MtgRecordingType> {
        val raw = runCatching { Api.getJson("/api/recording-types") }.getOrNull() ?: return emptyList()
        return runCatching {
            AppJson.json.decodeFromJsonElement<MtgRecordingTypesResponse>(raw).types ?: emptyList()
        }.getOrDefault(emptyList())
    }

    suspend fun video(id: String): MtgVideo {
        val raw = Api.getJson("/api/videos/$id")
        // The video is unwrapped from its response envelope, and failures propagate.
        return AppJson.json.decodeFromJsonElement<MtgVideoResponse>(raw).video
    }

    suspend fun transcript(id: String, fresh: Boolean = false): MtgTranscript? {
        // fresh is passed positionally as Api.getJson's second argument. The decoded transcript
        // itself may be null.
        val raw = Api.getJson("/api/videos/$id/transcript", fresh)
        return AppJson.json.decodeFromJsonElement<MtgTranscriptResponse>(raw).transcript
    }

    suspend fun transcribe(id: String) {
        // The transcription request is posted with no body.
        Api.postJson("/api/videos/$id/transcribe")
    }

    suspend fun patchVideo(id: String, body: Map<String, Any?>) {
        Api.patchJson("/api/videos/$id", body)
    }

    suspend fun patchTranscript(id: String, body: Map<String, Any?>) {
        Api.patchJson("/api/videos/$id/transcript", body)
    }

    suspend fun deleteVideo(id: String) {
        // Deletion runs as a Db delete on the videos table filtered by id, not through the HTTP
        // API.
        Db.from("videos").delete().eq("id", id).execute()
    }

    /**
     * Meeting files are read from the "meeting-files" bucket with signedStorageUrl's default
     * expiry.
     */
    suspend fun signedMeetingFile(path: String): String? = signedStorageUrl("meeting-files", path)

    // MARK: - Storage signed URLs

    /** Signed read URL for a private storage object. */
    suspend fun signedStorageUrl(bucket: String, path: String, expiresIn: Int = 3600): String? =
        withContext(Dispatchers.IO) { createSignedStorageUrl(path, bucket, expiresIn) }
}
