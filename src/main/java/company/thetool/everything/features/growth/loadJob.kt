/*
 * Fetches the job with its company's domain and logo, restricted to rows owned by uid.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

internal suspend fun loadJob(id: String, uid: String): List<SJ> = rows(
    Db.from("job_board_jobs")
        .select("*, company:companies(domain, logo_url)")
        .eq("id", id).eq("user_id", uid).limit(1),
)
