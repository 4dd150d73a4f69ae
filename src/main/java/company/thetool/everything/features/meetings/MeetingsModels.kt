package company.thetool.everything.features.meetings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Wire shapes the meetings code reads and that the first commit names without declaring.

/** An event's start or end: a `date` for all-day events, else a `dateTime`. */
@Serializable
data class MtgEventTime(
    val date: String? = null,
    val dateTime: String? = null,
    val timeZone: String? = null,
)

/** One event attendee; [key] is the lowercased email, the identity used for lookups. */
@Serializable
data class MtgAttendee(
    val email: String? = null,
    val displayName: String? = null,
    val responseStatus: String? = null,
    @SerialName("self") val isSelf: Boolean? = null,
    val organizer: Boolean? = null,
    val optional: Boolean? = null,
) {
    val key: String get() = email?.trim()?.lowercase().orEmpty()
}

/** The organizer or creator of an event. */
@Serializable
data class MtgPersonRef(
    val email: String? = null,
    val displayName: String? = null,
    @SerialName("self") val isSelf: Boolean? = null,
)

/** The event's extended properties; the app writes its own keys into the private map. */
@Serializable
data class MtgExtendedProps(
    @SerialName("private") val priv: Map<String, String>? = null,
    val shared: Map<String, String>? = null,
)

/** One contact suggested while typing a guest. */
@Serializable
data class MtgContactSuggestion(
    val id: String? = null,
    val email: String = "",
    val name: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("company_name") val companyName: String? = null,
)

/** A workspace member whose calendar can be overlaid on one's own. */
@Serializable
data class MtgTeamMember(
    @SerialName("user_id") val userId: String,
    val name: String? = null,
    val email: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)

/** The workspace's own addresses and domains: attendees matching them are internal. */
@Serializable
data class MtgInternalEmails(
    val emails: List<String>? = null,
    val domains: List<String>? = null,
)

/** The doc an attachment of kind "doc" points at. */
@Serializable
data class MtgAttachmentDoc(val id: String? = null, val title: String? = null)

/** A file, link or working doc attached to a calendar event. */
@Serializable
data class MtgAttachment(
    val id: String,
    val kind: String = "file",
    val title: String? = null,
    val url: String? = null,
    @SerialName("doc_id") val docId: String? = null,
    @SerialName("file_path") val filePath: String? = null,
    val doc: MtgAttachmentDoc? = null,
)

@Serializable
data class MtgAttachmentsResponse(val attachments: List<MtgAttachment>? = null)

/** One speaker turn of a transcript, in seconds from the start. */
@Serializable
data class MtgParagraph(
    @SerialName("speaker_label") val speakerLabel: String? = null,
    val start: Double? = null,
    val end: Double? = null,
    val text: String = "",
)

/** Per-speaker analytics of a recording: the timeline's per-speaker stat. */
typealias MtgSpeakerStat = MtgTimelineStat
