/*
 * Fetches up to 1000 documents with all columns, newest first by created_at, for the contracts
 * list store.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db

private suspend fun fetchDocuments() = CAPI.rows(
    Db.from("documents")
        .select("*")
        .order("created_at", ascending = false)
        .limit(1000)
)

internal suspend fun ContractsListStore.loadDocs() = fetchDocuments()
