package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Company projection joined alongside a mail thread. */
@Serializable
data class ThreadCompanyJoin(
    val id: String,
    val name: String = "",
    val domain: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
)
