/*
 * Decodes a list of MtgRecording values; recordings stays null when the key is absent.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

@Serializable
data class MtgRecordingsResponse(
    val recordings: List<MtgRecording>? = null,
)
