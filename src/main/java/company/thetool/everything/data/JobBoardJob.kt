package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable summary of a job board entry. Only [id] is required;
 * every other field is optional and defaults to null.
 */
@Serializable
data class JobBoardJob(
    val id: String,
    val title: String? = null,
    @SerialName("company_name") val companyName: String? = null,
    @SerialName("company_logo_url") val companyLogoUrl: String? = null,
    val location: String? = null,
    @SerialName("remote_type") val remoteType: String? = null,
    @SerialName("employment_type") val employmentType: String? = null,
    @SerialName("salary_range") val salaryRange: String? = null,
    /** Pipeline status of the job. */
    val status: String? = null,
    @SerialName("next_step") val nextStep: String? = null,
    /** Where the original posting lives; may be null. */
    @SerialName("apply_url") val applyUrl: String? = null,
    /** Timestamp of when the job was saved. */
    @SerialName("saved_at") val savedAt: String? = null,
)
