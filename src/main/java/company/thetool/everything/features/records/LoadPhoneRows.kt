/*
 * Queries every column of this record's contact_phones rows, with primary numbers first and then
 * ordered by sort_order.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

/**
 * Descending order on is_primary puts true before false, so a primary phone leads the list.
 */
internal suspend fun RecordDetailModel.loadPhoneRows(): List<JsonObject> =
    svc.rows(
        Db.from("contact_phones")
            .select("*")
            .eq("contact_id", id)
            .order("is_primary", ascending = false)
            .order("sort_order"),
    )
