/*
 * One phone number belonging to a contact, serialized with snake_case keys for the contact, type
 * and primary fields.
 */
package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input may omit phone_type and is_primary, which then default to null and false.
 */
@Serializable
data class ContactPhone(
    val id: String,
    @SerialName("contact_id") val contactId: String,
    val phone: String,
    @SerialName("phone_type") val phoneType: String? = null,
    @SerialName("is_primary") val isPrimary: Boolean = false,
)
