package company.thetool.everything.data

import kotlinx.serialization.Serializable

/** Deal projection joined alongside a task. */
@Serializable
data class TaskDealJoin(
    val id: String,
    val name: String = "",
    val stage: String? = null,
)
