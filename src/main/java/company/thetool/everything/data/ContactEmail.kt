/*
 * Decodes one email record tied to a contact id, mapping the snake_case keys contact_id,
 * email_status and is_primary.
 */
package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input missing id, contactId or email fails to decode; a missing isPrimary becomes false.
 */
@Serializable
data class ContactEmail(
    val id: String,
    @SerialName("contact_id") val contactId: String,
    val email: String,
    @SerialName("email_status") val emailStatus: String? = null,
    @SerialName("is_primary") val isPrimary: Boolean = false,
    val label: String? = null,
)
