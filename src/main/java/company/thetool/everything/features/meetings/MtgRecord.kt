package company.thetool.everything.features.meetings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire shape of one meeting contact row.
 *
 * Only `id` is required; every other field defaults to null when absent.
 * Snake_case columns are mapped via `@SerialName`.
 */
@Serializable
data class MtgRecord(
    val id: String,
    val name: String? = null,
    val email: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("job_title") val jobTitle: String? = null,
    @SerialName("company_name") val companyName: String? = null,
    @SerialName("company_id") val companyId: String? = null,
    @SerialName("company_logo_url") val companyLogoUrl: String? = null,
    @SerialName("company_domain") val companyDomain: String? = null,
    val status: String? = null,
    val phone: String? = null,
    @SerialName("linkedin_url") val linkedinUrl: String? = null,
    @SerialName("linkedin_connection_status") val linkedinConnectionStatus: String? = null,
    @SerialName("twitter_url") val twitterUrl: String? = null,
    @SerialName("website_url") val websiteUrl: String? = null,
    // Role window.
    @SerialName("role_started_at") val roleStartedAt: String? = null,
    @SerialName("role_ended_at") val roleEndedAt: String? = null,
    @SerialName("role_is_current") val roleIsCurrent: Boolean? = null,
    val location: String? = null,
    val timezone: String? = null,
)
