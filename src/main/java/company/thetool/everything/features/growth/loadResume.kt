/*
 * Fetches at most one resume for the job, limited to those owned by uid.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

internal suspend fun loadResume(id: String, uid: String): List<SJ> = rows(
    Db.from("job_resumes").select("id, title, updated_at, kind")
        .eq("job_id", id).eq("user_id", uid).limit(1),
)
