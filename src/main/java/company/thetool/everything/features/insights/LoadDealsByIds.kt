package company.thetool.everything.features.insights

import company.thetool.everything.data.Db

/** The deal_products associations for the given deals, joined to product and price. */
internal suspend fun loadDealsByIds(ids: List<String>): List<J> {
    // An empty id list returns at once, so no query with an empty `in` filter is sent.
    if (ids.isEmpty()) return emptyList()
    // Any query failure gives an empty list, the same as deals with no products.
    return runCatching {
        Db.from("deal_products")
            .select("deal_id, quantity, price_id, products(price, billing_interval), product_prices(unit_amount, billing_interval)")
            .`in`("deal_id", ids)
            .let { InsightService.rows(it) }
    }.getOrDefault(emptyList())
}
