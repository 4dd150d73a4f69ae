/*
 * Models a support ticket for kotlinx.serialization; only id is required, and absent fields decode
 * as null.
 */
package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys requester_name and ticket_number map to the camelCase properties.
 */
@Serializable
data class SupportTicket(
    val id: String,
    val subject: String? = null,
    val stage: String? = null,
    val priority: String? = null,
    @SerialName("requester_name") val requesterName: String? = null,
    @SerialName("ticket_number") val ticketNumber: Int? = null,
)
