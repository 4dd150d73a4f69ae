package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Contact projection joined alongside a mail thread. */
@Serializable
data class ThreadContactJoin(
    val id: String,
    val name: String = "",
    val email: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
)
