package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Company projection joined alongside a task. */
@Serializable
data class TaskCompanyJoin(
    val id: String,
    val name: String = "",
    @SerialName("logo_url") val logoUrl: String? = null,
    val domain: String? = null,
)
