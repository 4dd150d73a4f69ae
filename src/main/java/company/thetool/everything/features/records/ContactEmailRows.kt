/*
 * Loads this record's contact e-mail rows from the database; lookup failures are not caught here.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.contactEmailRows(): List<JsonObject> {
    // Primary addresses come first, then rows by ascending sort_order.
    return svc.rows(
        Db.from("contact_emails")
            .select("*")
            .eq("contact_id", id)
            .order("is_primary", ascending = false)
            .order("sort_order")
    )
}
