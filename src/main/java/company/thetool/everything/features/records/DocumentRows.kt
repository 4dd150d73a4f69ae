/*
 * Fetches the documents whose ids are in docIds, newest first; failures propagate.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.documentRows(docIds: List<String>): List<JsonObject> {
    // documents skips this call when docIds is empty.
    return svc.rows(
        Db.from("documents")
            .select("*")
            .`in`("id", docIds)
            .order("created_at", ascending = false)
    )
}
