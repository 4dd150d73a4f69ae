package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Contact projection joined alongside a task. */
@Serializable
data class TaskContactJoin(
    val id: String,
    val name: String = "",
    val email: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("job_title") val jobTitle: String? = null,
)
