/*
 * Loads the deal_documents link rows for one deal, selecting document_id plus the documents fields
 * id, title, status and created_at, returned through RecordsService.rows.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService
import kotlinx.serialization.json.JsonObject

internal suspend fun fetchDocLinkQuery(dealId: String): List<JsonObject> =
    Db.from("deal_documents")
        .select("document_id, documents(id, title, status, created_at)")
        .eq("deal_id", dealId)
        .let { query -> RecordsService.rows(query) }
