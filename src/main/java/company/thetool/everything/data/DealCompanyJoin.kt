/*
 * Company record nested inside a DealCompany link.
 */
package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing name becomes an empty string and a missing logo_url becomes null.
 */
@Serializable
data class DealCompanyJoin(
    val id: String,
    val name: String = "",
    @SerialName("logo_url") val logoUrl: String? = null,
)
