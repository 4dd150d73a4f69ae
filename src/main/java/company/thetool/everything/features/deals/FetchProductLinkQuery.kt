/*
 * Loads the deal_products link rows for one deal with product_id and price_id, plus product fields
 * (name, price, currency, image, sku, billing_interval) and product_prices unit_amount,
 * billing_interval and currency.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService
import kotlinx.serialization.json.JsonObject

internal suspend fun fetchProductLinkQuery(dealId: String): List<JsonObject> =
    Db.from("deal_products")
        .select(
            "product_id, price_id, " +
                "products(id, name, price, currency, image_url, sku, billing_interval), " +
                "product_prices(unit_amount, billing_interval, currency)",
        )
        .eq("deal_id", dealId)
        .let { query -> RecordsService.rows(query) }
