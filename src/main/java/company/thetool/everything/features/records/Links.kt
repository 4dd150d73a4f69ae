/*
 * Fetches document_companies rows whose company_id is this record's id, through safe, so the
 * result may be null.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db

import kotlinx.serialization.json.JsonObject

/** Document ids linked to the company. */
internal suspend fun RecordDetailModel.links(): List<JsonObject>? = safe {
    // Only the document_id column is selected.
    svc.rows(Db.from("document_companies").select("document_id").eq("company_id", id))
}
