/*
 * Fetches every stage of the plan, ordered by sort_order.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db

internal suspend fun loadStages(m: PlanModel) = rows(
    Db.from("plan_stages").select("*").eq("plan_id", m.id).order("sort_order"),
)
