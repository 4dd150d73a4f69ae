/*
 * Decodes a list of recording types; types stays null when the key is absent.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

@Serializable
data class MtgRecordingTypesResponse(
    val types: List<MtgRecordingType>? = null,
)
