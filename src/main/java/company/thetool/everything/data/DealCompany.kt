/*
 * Deserializes a row linking a deal to a company.
 */
package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing companies key decodes as null.
 */
@Serializable
data class DealCompany(
    @SerialName("deal_id") val dealId: String,
    @SerialName("company_id") val companyId: String,
    val companies: DealCompanyJoin? = null,
)
