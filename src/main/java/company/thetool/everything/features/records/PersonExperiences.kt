/*
 * Queries all columns of person_experiences rows whose contact_id matches the model's id, sorted
 * by is_current, then end_date, then start_date.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.personExperiences(): List<JsonObject>? = safe {
    svc.rows(
        Db.from("person_experiences")
            .select("*")
            .eq("contact_id", id)
            .order("is_current", false)
            .order("end_date", false, true)
            .order("start_date", false),
    )
}
