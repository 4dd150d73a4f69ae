/*
 * Fetches every job_resumes row whose user_id equals uid, ordered by updated_at, and returns them
 * through rows.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

internal suspend fun loadResumes(uid: String): List<SJ> =
    rows(
        Db.from("job_resumes")
            .select("*")
            .eq("user_id", uid)
            .order("updated_at", false)
    )
