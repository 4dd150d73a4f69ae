/*
 * Fetches every column of this plan's row, as at most one row.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db

internal suspend fun loadPlanRow(m: PlanModel) = rows(
    Db.from("plans").select("*").eq("id", m.id).limit(1),
)
