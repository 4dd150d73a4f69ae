/*
 * Serializable message follow-up; the JSON keys task_type and due_at map to camelCase properties
 * and fall back to defaults when the keys are absent.
 */
package company.thetool.everything.features.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageFollowUp(
    val id: String,
    @SerialName("task_type") val taskType: String = "custom",
    @SerialName("due_at") val dueAt: String = "",
)
