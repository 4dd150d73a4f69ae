/*
 * Builds the product query used by ContractsListStore.loadProducts, with inactive products
 * filtered out before ordering.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db

/** Active products, ordered by name. */
internal suspend fun productsQuery(): List<company.thetool.everything.features.automation.J> =
    CAPI.rows(
        Db
            .from("products")
            .select("id, name, price, currency, image_url")
            .eq("active", true)
            .order("name")
            .limit(500),
    )

/**
 * Only the first 500 active products by name reach the store.
 */
internal suspend fun ContractsListStore.loadProducts() = productsQuery()
