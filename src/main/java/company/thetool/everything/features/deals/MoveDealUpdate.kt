/*
 * Writes one deal's new stage, sort order and update time, matched by its id, and returns the Db
 * result.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.data.Db

internal suspend fun moveDealUpdate(
    stage: String, order: Int, now: String, id: String,
): Db.Result = Db.from("deals")
    .update(mapOf("stage" to stage, "sort_order" to order, "updated_at" to now))
    .eq("id", id).execute()
