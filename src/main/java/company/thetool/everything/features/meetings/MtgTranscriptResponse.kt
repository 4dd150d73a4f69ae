package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

/** Response body wrapping a meeting's transcript, which may be absent. */
@Serializable
data class MtgTranscriptResponse(val transcript: MtgTranscript? = null)
