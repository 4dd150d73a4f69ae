/*
 * Models one conversation summary decoded by kotlinx.serialization; only id is required in the
 * input.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case JSON keys onto these properties.
 */
@Serializable
data class MtgTouch(
    val id: String,
    val channel: String? = null,
    val snippet: String? = null,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
    @SerialName("last_sender_is_outbound") val lastSenderIsOutbound: Boolean? = null,
    @SerialName("last_sender_name") val lastSenderName: String? = null,
)
