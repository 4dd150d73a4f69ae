/*
 * Fetches up to 5000 document-to-product id pairs, without product details, for the contracts list
 * store.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db

private suspend fun fetchDocumentProducts() = CAPI.rows(
    Db.from("document_products")
        .select("document_id, product_id")
        .limit(5000)
)

internal suspend fun ContractsListStore.loadDocProducts() = fetchDocumentProducts()
