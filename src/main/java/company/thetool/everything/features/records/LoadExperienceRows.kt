/*
 * Fetches every person_experiences row whose contact_id equals this model's id, ordered by
 * sort_order and then end_date, and returns them through svc as JSON objects.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

private suspend fun RecordDetailModel.loadExperienceRows(): List<JsonObject> {
    val query = Db
        .from("person_experiences")
        .select("*")
        .eq("contact_id", id)
        .order("sort_order")
        .order("end_date", false, true)
    return svc.rows(query)
}
