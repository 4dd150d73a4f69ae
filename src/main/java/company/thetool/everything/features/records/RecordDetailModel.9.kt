package company.thetool.everything.features.records

import company.thetool.everything.data.Db

class RecordDetailModel(internal val svc: RecordsService) : RecordOptionEditor {

    // Each reload keeps the current list when the query fails.
    suspend fun reloadEmails() { emails = safe { svc.rows(Db.from("contact_emails").select("*").eq("contact_id", id).order("is_primary", false).order("sort_order")) } ?: emails }
    suspend fun reloadPhones() { phones = safe { svc.rows(Db.from("contact_phones").select("*").eq("contact_id", id).order("is_primary", false).order("sort_order")) } ?: phones }
    suspend fun reloadExperience() {
        // Current roles sort first, then newest by end date.
        experiences = safe { svc.rows(Db.from("person_experiences").select("*").eq("contact_id", id).order("is_current", false).order("end_date", false, true).order("start_date", false)) } ?: experiences
        education = safe { svc.rows(Db.from("person_education").select("*").eq("contact_id", id).order("end_year", false, true).order("start_year", false)) } ?: education
        // Runs after both lists are reassigned, so it sees the reloaded experiences.
        loadExperienceCompanies()
    }
    private suspend fun reloadCompanyLinks() {
        // A missing record or parent id passes null to setParent, and with no fallback here a
        // failed lookup does too.
        setParent(record?.text("parent_company_id")?.let { companyId -> safe { svc.row(Db.from("companies").select("*").eq("id", companyId)) } })
    }
}
