/*
 * Fetches up to 5000 document–company link rows, each carrying the linked company's id, name,
 * domain and logo, for the contracts list store.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db

private suspend fun fetchDocumentCompanies() = CAPI.rows(
    Db.from("document_companies")
        .select("document_id, company_id, companies(id, name, domain, logo_url)")
        .limit(5000)
)

internal suspend fun ContractsListStore.loadDocCompanies() = fetchDocumentCompanies()
