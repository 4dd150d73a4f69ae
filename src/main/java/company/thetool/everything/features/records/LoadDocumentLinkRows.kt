/*
 * Fetches only the document_id column of each document_contacts row whose contact_id equals this
 * record's id, as raw JSON rows.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.loadDocumentLinkRows(): List<JsonObject> =
    svc.rows(
        Db.from("document_contacts")
            .select("document_id")
            .eq("contact_id", id),
    )
