/*
 * Reads a plan's stages with their title, target date and sort order from plan_stages as JSON
 * rows.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService
import company.thetool.everything.features.records.getId
import kotlinx.serialization.json.JsonObject

/**
 * Filtering on the plan's id keeps other plans' stages out, and ordering by sort_order returns the
 * stages in sequence.
 */
internal suspend fun planStages(plan: JsonObject): List<JsonObject> = RecordsService.rows(
    Db.from("plan_stages")
        .select("id, title, target_date, sort_order")
        .eq("plan_id", plan.getId())
        .order("sort_order")
)
