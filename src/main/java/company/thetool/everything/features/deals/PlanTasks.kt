/*
 * Loads each task of a plan from plan_tasks with its completion time and stage id.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService
import company.thetool.everything.features.records.getId
import kotlinx.serialization.json.JsonObject

/**
 * No ordering is requested here, unlike planStages, so callers must not rely on row order.
 */
internal suspend fun planTasks(plan: JsonObject): List<JsonObject> = RecordsService.rows(
    Db.from("plan_tasks")
        .select("id, completed_at, stage_id")
        .eq("plan_id", plan.getId())
)
