/*
 * Fetches a job's contact links joined with contact details, ordered by created_at; unlike
 * loadJob, no user_id filter is applied.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

internal suspend fun loadJobContacts(id: String): List<SJ> = rows(
    Db.from("job_contacts").select(
        "id, job_id, contact_id, role, created_at, " +
            "contact:contacts(id, name, email, image_url, job_title, company_id)",
    ).eq("job_id", id).order("created_at"),
)
