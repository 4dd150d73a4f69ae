/*
 * Holds a deal's linked company; domain, logo and industry may be null.
 */
package company.thetool.everything.features.deals

data class DealCompanyRow(
    val id: String,
    val name: String,
    val domain: String?,
    val logoUrl: String?,
    val industry: String?,
)
