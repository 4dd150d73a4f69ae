/*
 * Holds a meeting transcript record decoded from JSON with kotlinx.serialization, covering summary
 * text, chapters, action items, decisions, speaker statistics and paragraphs.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MtgTranscript(
    val status: String? = null,
    val headline: String? = null,
    val summary: String? = null,
    @SerialName("meeting_type") val meetingType: String? = null,
    val chapters: List<MtgChapter>? = null,
    @SerialName("next_steps") val nextSteps: List<String>? = null,
    @SerialName("action_items") val actionItems: List<MtgActionItem>? = null,
    @SerialName("key_decisions") val keyDecisions: List<MtgDecision>? = null,
    val topics: List<MtgTopic>? = null,
    @SerialName("follow_ups") val followUps: List<String>? = null,
    val sections: List<MtgNoteSection>? = null,
    @SerialName("speaker_analytics") val speakerAnalytics: List<MtgSpeakerStat>? = null,
    @SerialName("transcript_paragraphs") val transcriptParagraphs: List<MtgParagraph>? = null,
    @SerialName("audio_duration_sec") val audioDurationSec: Double? = null,
    val error: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
