/*
 * Holds a company's id, name, domain, industry and logo URL; each may be null.
 */
package company.thetool.everything.features.sequences

data class SeqCompanyRef(val id: String?, val name: String?, val domain: String?, val industry: String?, val logoUrl: String?)
