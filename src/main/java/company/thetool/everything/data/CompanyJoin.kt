/*
 * Decodes a company record with kotlinx.serialization; only id is required, and the other keys
 * fall back to their defaults.
 */
package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompanyJoin(
    val id: String,
    val name: String = "",
    val domain: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
)
