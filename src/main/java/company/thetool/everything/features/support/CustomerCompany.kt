/*
 * Holds one customer company as a value built from an SJ object. The factory reads snake_case keys
 * such as "logo_url" and assigns each to a camelCase property, passing id through idOr.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

/**
 * Only id and name are non-nullable; every other property is a nullable String or Int, so callers
 * must handle absent values.
 */
data class CustomerCompany(
    val id: String,
    val name: String,
    val domain: String?,
    val logoUrl: String?,
    val industry: String?,
    val status: String?,
    val parentCompanyId: String?,
    val websiteUrl: String?,
    val headquarters: String?,
    val companyType: String?,
    val employeeRange: String?,
    val employeeCount: Int?,
    val foundedYear: Int?,
    val description: String?,
) {
    companion object {
        /**
         * Keys must match the incoming field names exactly; name is read with .str, optional
         * strings with .text and numbers with .int.
         */
        fun from(j: SJ) = CustomerCompany(
            id = idOr(j["id"]),
            name = j["name"].str,
            domain = j["domain"].text,
            logoUrl = j["logo_url"].text,
            industry = j["industry"].text,
            status = j["status"].text,
            parentCompanyId = j["parent_company_id"].text,
            websiteUrl = j["website_url"].text,
            headquarters = j["headquarters"].text,
            companyType = j["company_type"].text,
            employeeRange = j["employee_range"].text,
            employeeCount = j["employee_count"].int,
            foundedYear = j["founded_year"].int,
            description = j["description"].text,
        )
    }
}
