/*
 * Fetches job_board_jobs rows for uid ordered by saved_at, embedding each row's linked company
 * domain and logo_url under company.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

internal suspend fun loadSavedJobs(uid: String): List<SJ> =
    rows(
        Db.from("job_board_jobs")
            .select("*, company:companies(domain, logo_url)")
            .eq("user_id", uid)
            .order("saved_at", false)
    )
