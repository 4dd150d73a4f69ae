package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads active products and their prices in parallel and, when the purchase order
 * has a document_id, the linked document and its cc_recipients as well.
 *
 * Each query falls back to an empty list on failure. Without a document_id the
 * linked document and cc list are left untouched.
 */
internal suspend fun CoroutineScope.loadProducts(store: PurchaseOrderStore) {
    // Parallel async loads: each falls back to an empty list on failure.
    val productsDeferred = async {
        try {
            CAPI.rows(
                Db.from("products").select("*").eq("active", true).order("name")
            )
        } catch (_: Throwable) {
            emptyList()
        }
    }
    val pricesDeferred = async {
        try {
            CAPI.rows(Db.from("product_prices").select("*").eq("active", true))
        } catch (_: Throwable) {
            emptyList()
        }
    }

    val docId = store.get("document_id").text

    if (docId != null) {
        val linkedDocDeferred =
            async {
                try {
                    CAPI.rows(
                        Db
                            .from("documents")
                            .select("id, visibility, email_subject, email_greeting, email_body, email_signoff")
                            .eq("id", docId)
                            .limit(1)
                    )
                } catch (_: Throwable) {
                    emptyList()
                }
            }
        val ccDeferred =
            async {
                try {
                    CAPI.rows(Db.from("cc_recipients").select("*").eq("document_id", docId))
                } catch (_: Throwable) {
                    emptyList()
                }
            }
        // Awaiting here does not serialise the loads, because all four queries have already
        // started.
        val linkedDoc = linkedDocDeferred.await()
        // Null when no document has this id or when the query failed.
        store.linkedDoc = linkedDoc.firstOrNull()
        val cc = ccDeferred.await()
        store.cc = cc
    }

    val prodList = productsDeferred.await()
    store.products = prodList

    // Reads store.products back after the assignment, so options are built from whatever the store
    // holds.
    val prodListForOptions = store.products
    val priceList = pricesDeferred.await()
    // Either list may be empty if its query failed, and options are built anyway.
    store.options = ProductOption.build(prodListForOptions, priceList)
    // Set last, so a true flag means products and options have both been assigned.
    store.productsLoaded = true
}
