/*
 * Serializable company record for a recording; id must be present, and a missing name, domain or
 * logo_url field decodes to null.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MtgRecordingCompany(
    val id: String,
    val name: String? = null,
    val domain: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
)
