/*
 * Serializable recording type; every field has a default, so it decodes even when keys are absent.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

@Serializable
data class MtgRecordingType(
    val kind: String = "",
    val id: String? = null,
    val name: String? = null,
    val color: String? = null,
)
