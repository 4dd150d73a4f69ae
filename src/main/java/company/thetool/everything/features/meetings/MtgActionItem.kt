package company.thetool.everything.features.meetings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One action item of a meeting.
 *
 * [taskId] and [planTaskId] are serialized under the keys `task_id` / `plan_task_id`.
 */
@Serializable
data class MtgActionItem(
    val assignee: String? = null,
    val item: String = "",
    val due: String? = null,
    val uncertain: Boolean? = null,
    val completed: Boolean? = null,
    val at: Double? = null,
    val evidence: String? = null,
    @SerialName("task_id") val taskId: String? = null,
    @SerialName("plan_task_id") val planTaskId: String? = null,
)
