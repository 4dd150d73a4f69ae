/*
 * Runs the document link query inside safe; orEmpty turns a null result into an empty list.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.loadDocumentLinks(): List<JsonObject> = safe { loadDocumentLinkRows() }.orEmpty()
