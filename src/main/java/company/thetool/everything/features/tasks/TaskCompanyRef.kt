package company.thetool.everything.features.tasks

/** The company a contact works at — lightweight ref embedded on a contact (id/name/domain/logo_url). */
data class TaskCompanyRef(val id: String, val name: String?, val domain: String?, val logoUrl: String?)
