/*
 * Fetches the user's job_board_statuses rows sorted by sort_order, with created_at breaking ties
 * between equal sort_order values.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

internal suspend fun loadStatuses(uid: String): List<SJ> =
    rows(
        Db.from("job_board_statuses")
            .select("*")
            .eq("user_id", uid)
            .order("sort_order")
            .order("created_at")
    )
