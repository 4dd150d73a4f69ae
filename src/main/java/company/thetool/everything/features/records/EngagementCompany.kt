/*
 * Carries a company's name, domain and logo URL, each nullable.
 */
package company.thetool.everything.features.records

data class EngagementCompany(val name: String?, val domain: String?, val logoUrl: String?)
