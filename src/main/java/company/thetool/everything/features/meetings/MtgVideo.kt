/*
 * Holds a meeting video's metadata decoded from snake_case JSON keys, including its links, share
 * token and, for clips, the parent video and the range it covers.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; every other property defaults to null, so a missing key
 * gives null rather than a decoding error. Duration, file size and clip bounds decode as Double,
 * so fractional values are accepted.
 */
@Serializable
data class MtgVideo(
    val id: String,
    val title: String? = null,
    val description: String? = null,
    @SerialName("file_url") val fileUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerialName("duration_ms") val durationMs: Double? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("meeting_source") val meetingSource: String? = null,
    @SerialName("meeting_url") val meetingUrl: String? = null,
    @SerialName("auto_recorded") val autoRecorded: Boolean? = null,
    val participants: List<String>? = null,
    val views: Int? = null,
    @SerialName("file_size") val fileSize: Double? = null,
    @SerialName("share_token") val shareToken: String? = null,
    // Clip lineage: `parent_video_id` names the source video;
    // `clip_start_seconds` / `clip_end_seconds` define the parent range.
    @SerialName("parent_video_id") val parentVideoId: String? = null,
    @SerialName("clip_start_seconds") val clipStartSeconds: Double? = null,
    @SerialName("clip_end_seconds") val clipEndSeconds: Double? = null,
)
