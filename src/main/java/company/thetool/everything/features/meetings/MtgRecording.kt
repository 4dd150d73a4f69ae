/*
 * Holds one meeting recording as decoded from JSON with kotlinx.serialization, mapping snake_case
 * keys to camelCase properties through SerialName. Only id has no default, so it is the only key a
 * payload must carry; missing optional keys decode to null or an empty string. The speakerNames
 * getter builds a display list of speakers from the analytics and participant fields.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MtgRecording(
    val id: String,
    val title: String = "",
    @SerialName("duration_ms") val durationMs: Double? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("meeting_url") val meetingUrl: String? = null,
    @SerialName("calendar_event_id") val calendarEventId: String? = null,
    @SerialName("meeting_source") val meetingSource: String? = null,
    @SerialName("auto_recorded") val autoRecorded: Boolean? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerialName("share_token") val shareToken: String? = null,
    val owner: MtgRecordingOwner? = null,
    val participants: List<String>? = null,
    @SerialName("speaker_analytics") val speakerAnalytics: List<MtgSpeakerStat>? = null,
    @SerialName("participant_avatars") val participantAvatars: Map<String, String>? = null,
    @SerialName("my_talk_pct") val myTalkPct: Double? = null,
    @SerialName("my_talk_buckets") val myTalkBuckets: List<Boolean>? = null,
    val companies: List<MtgRecordingCompany>? = null,
    val category: String? = null,
    val summary: String? = null,
    @SerialName("has_transcript") val hasTranscript: Boolean? = null,
    @SerialName("recording_type") val recordingType: MtgRecordingType? = null,
) {
    // Speakers from analytics first, then non-empty participants not already listed (case-insensitive).
    val speakerNames: List<String>
        get() {
            val fromAnalytics = speakerAnalytics?.map { it.name } ?: emptyList()
            val fromParticipants = participants ?: emptyList()
            // With no analytics, the participant list comes back unchanged, so empty strings and
            // duplicates are kept.
            if (fromAnalytics.isEmpty()) return fromParticipants
            val existingLower = fromAnalytics.map { it.lowercase() }.toSet()
            // Names are matched by lowercase form, but each appended participant keeps its own
            // casing, and repeats within participants are not removed.
            val missing = fromParticipants.filter { it.isNotEmpty() && it.lowercase() !in existingLower }
            // Example: analytics names Ana and Bo with participants bo, an empty string and Cy
            // give Ana, Bo, Cy.
            return fromAnalytics + missing
        }
}
