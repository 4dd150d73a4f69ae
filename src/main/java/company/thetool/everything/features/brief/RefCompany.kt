package company.thetool.everything.features.brief

/** A referenced company. */
data class RefCompany(val id: String, val name: String, val logoUrl: String?, val domain: String?)
