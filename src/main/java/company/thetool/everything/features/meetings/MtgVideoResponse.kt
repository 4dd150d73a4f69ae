package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

/** Response body wrapping a meeting's video. */
@Serializable
data class MtgVideoResponse(val video: MtgVideo)
