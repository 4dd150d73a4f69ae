package company.thetool.everything.features.meetings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// Per-speaker timeline metrics; every field is optional.
@Serializable
data class MtgTimelineStat(
    val name: String = "",
    @SerialName("talk_pct") val talkPct: Double? = null,
    @SerialName("questions_asked") val questionsAsked: Double? = null,
    @SerialName("longest_monologue_sec") val longestMonologueSec: Double? = null,
    @SerialName("avg_pause_before_sec") val avgPauseBeforeSec: Double? = null,
)
