/*
 * Fetches every task of the plan, ordered by sort_order.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db

internal suspend fun loadTasks(m: PlanModel) = rows(
    Db.from("plan_tasks").select("*").eq("plan_id", m.id).order("sort_order"),
)
