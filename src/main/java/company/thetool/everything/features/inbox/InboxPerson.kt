/*
 * Holds one person's profile, company and latest-message details, decoded by kotlinx.serialization
 * from JSON whose snake_case keys are mapped to camelCase properties.
 */
package company.thetool.everything.features.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it, while any other absent key becomes null;
 * lastMessageAt stays an unparsed string.
 */
@Serializable
data class InboxPerson(
    val id: String,
    val name: String? = null,
    val email: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("job_title") val jobTitle: String? = null,
    @SerialName("company_name") val companyName: String? = null,
    @SerialName("company_domain") val companyDomain: String? = null,
    @SerialName("company_logo_url") val companyLogoUrl: String? = null,
    @SerialName("last_channel") val lastChannel: String? = null,
    @SerialName("last_snippet") val lastSnippet: String? = null,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
    @SerialName("status_id") val statusId: String? = null,
)
