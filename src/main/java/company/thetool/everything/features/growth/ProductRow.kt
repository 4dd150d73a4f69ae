/*
 * Holds one product catalog entry, built from an SJ row by from. priceLabel turns the price,
 * currency and billing interval into one display string.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** Product catalog row. */
data class ProductRow(
    val id: String,
    val name: String,
    val description: String?,
    val sku: String?,
    val price: Double,
    val unit: String,
    val billing: String, // one-time | month | year
    val currency: String,
    val active: Boolean,
    val imageUrl: String?,
) {
    /**
     * This is recomputed on each read. For example, price 9.99 with currency USD and billing year
     * gives "$9.99/yr".
     */
    val priceLabel: String
        get() {
            val fmt = NumberFormat.getCurrencyInstance(Locale.US)
            // Lowercase codes work because of uppercase(). If the code is unknown, the exception
            // is ignored and the Locale.US default currency stays.
            try { fmt.currency = Currency.getInstance(currency.uppercase()) } catch (_: Throwable) {}
            // one-time adds no suffix. Any interval other than year or month is appended as
            // written, so "week" gives "/week".
            val suffix = if (billing == "one-time") "" else "/" + when (billing) {
                "year" -> "yr"; "month" -> "mo"; else -> billing
            }
            return "${fmt.format(price)}$suffix"
        }
    companion object {
        /**
         * Missing values fall back to price 0.0, unit "unit", billing "month" and currency "USD".
         */
        fun from(j: SJ) = ProductRow(
            id = j["id"].str, name = j["name"].str,
            description = j["description"].text, sku = j["sku"].text,
            price = j["price"].double ?: 0.0, unit = j["unit"].text ?: "unit",
            billing = j["billing_interval"].text ?: "month",
            currency = j["currency"].text ?: "USD",
            active = j["active"].isTrue, imageUrl = j["image_url"].text,
        )
    }
}
