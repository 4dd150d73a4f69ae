/*
 * Fetches up to 5000 document-to-tag id pairs, in no set order, for the contracts list store.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db

private suspend fun fetchDocumentTags() = CAPI.rows(
    Db.from("document_tags")
        .select("document_id, tag_id")
        .limit(5000)
)

internal suspend fun ContractsListStore.loadDocTags() = fetchDocumentTags()
