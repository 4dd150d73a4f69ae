/*
 * Queries every column of this record's person_education rows, ordered by sort_order, then by
 * end_date with the latest first.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

/**
 * Within equal sort_order, nullsFirst = true puts rows without an end_date ahead of dated ones.
 */
internal suspend fun RecordDetailModel.loadEducationRows(): List<JsonObject> =
    svc.rows(
        Db.from("person_education")
            .select("*")
            .eq("contact_id", id)
            .order("sort_order")
            .order("end_date", ascending = false, nullsFirst = true),
    )
