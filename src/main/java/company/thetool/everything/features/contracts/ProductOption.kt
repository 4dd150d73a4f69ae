/*
 * Turns product and price records into selectable options, each with a price label and line-item
 * prefill fields. build drops inactive prices, groups the rest by product id and emits one option
 * per price, sorted by period rank and then amount. A product with no active prices gets a single
 * default option built from its own fields. subtitle and lineFields are recomputed on each access
 * from the option's fields and the file-level label maps.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Sort order for build: month first, then year, week, day and one-time; any other interval ranks 9
 * and sorts last.
 */
private val PERIOD_RANK = mapOf("month" to 0, "year" to 1, "week" to 2, "day" to 3, "one-time" to 4)
/**
 * There is no "one-time" key because subtitle handles that interval before the lookup; other
 * unknown intervals print as-is.
 */
private val FALLBACK_PERIOD_LABEL =
    mapOf("day" to "day", "week" to "wk", "month" to "mo", "year" to "yr")

data class ProductOption(
    val id: String,
    val productId: String,
    val name: String,
    val amount: Double,
    val currency: String,
    val interval: String,
    val intervalCount: Int,
    val nickname: String?,
    val isDefault: Boolean,
) {
    /** Price label, e.g. "$20/mo" or "Pro · $50/yr". */
    val subtitle: String
        get() {
            // Uses US formatting with 0 to 2 fraction digits, so 20.0 USD shows "$20" and 19.5
            // shows "$19.5".
            val formatter = NumberFormat.getCurrencyInstance(Locale.US).apply {
                // An unknown currency code keeps the formatter's default currency.
                runCatching { currency = Currency.getInstance(this@ProductOption.currency.uppercase()) }
                minimumFractionDigits = 0
                maximumFractionDigits = 2
            }
            val amt = formatter.format(amount)
            val base = when {
                interval == "one-time" -> "$amt one-time"
                // Multi-count intervals drop the unit name, so 60.0 every 3 months reads
                // "$60/period".
                intervalCount > 1 -> "$amt/period"
                else -> "$amt/${FALLBACK_PERIOD_LABEL[interval] ?: interval}"
            }
            return if (nickname != null) "$nickname · $base" else base
        }

    /**
     * Line-item prefill: unit price, a name like "Pro (Monthly)" and the
     * unit ("month", "year", or "period" when the interval count exceeds one).
     * The default option yields empty fields.
     */
    val lineFields: LineFields
        get() {
            // All-null fields let the default option leave the line item untouched.
            if (isDefault) return LineFields(null, null, null)
            // The nickname overrides the human label; with no nickname and an interval missing
            // from the map, the name stays bare.
            val period = nickname ?: FALLBACK_PERIOD_LABEL_HUMAN[interval]
            // A one-time interval gives an empty unit and an unknown interval gives null.
            val unit = if (intervalCount > 1) "period" else FALLBACK_PERIOD_AMT[interval]
            val name = if (period != null) "${this.name} ($period)" else this.name
            return LineFields(unitPrice = amount, name = name, unit = unit)
        }

    data class LineFields(
        val unitPrice: Double?,
        val name: String?,
        val unit: String?,
    )

    companion object {
        /**
         * Products without an id are skipped, and a price whose product_id matches no product is
         * dropped.
         */
        fun build(products: List<J>, prices: List<J>): List<ProductOption> {
            // Only an explicit false excludes a price; a missing or null flag counts as active.
            val activePrices = prices.filter {
                val active = it.get("active")
                active == null || active.isNull || active.bool
            }
            val byProduct = activePrices.groupBy { it.get("product_id").text }
            return buildList {
                for (product in products) {
                    val pid = product.get("id").text ?: continue
                    val pname = product.get("name").text ?: "Product"
                    val productPrices = byProduct[pid].orEmpty()
                    // The "prod:" id prefix marks this option as derived from the product rather
                    // than a price.
                    if (productPrices.isEmpty()) {
                        // Fall back to the product's own price.
                        add(
                            ProductOption(
                                id = "prod:$pid", productId = pid, name = pname,
                                amount = product.get("price").num,
                                currency = product.get("currency").text ?: "USD",
                                interval = product.get("billing_interval").text ?: "one-time",
                                intervalCount = 1, nickname = null, isDefault = true,
                            )
                        )
                        continue
                    }
                    // For example, year 100, month 20 and month 10 become month 10, month 20, year
                    // 100.
                    val sorted = productPrices.sortedWith(
                        compareBy<J> { PERIOD_RANK[it.get("billing_interval").text.orEmpty()] ?: 9 }
                            .thenBy { it.get("unit_amount").num }
                    )
                    for (price in sorted) {
                        // Currency falls back from price to product to "USD". interval_count is
                        // truncated to Int. A price is default only when the product has a
                        // stripe_price_id and the price's id equals it.
                        add(
                            ProductOption(
                                id = price.get("id").text ?: pid,
                                productId = pid,
                                name = pname,
                                amount = price.get("unit_amount").num,
                                currency = price.get("currency").text ?: product.get("currency").text ?: "USD",
                                interval = price.get("billing_interval").text ?: "one-time",
                                intervalCount = price.get("interval_count").double?.toInt() ?: 1,
                                nickname = price.get("nickname").text,
                                isDefault = product.get("stripe_price_id").text != null &&
                                    price.get("stripe_price_id").text == product.get("stripe_price_id").text,
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Drives the "(Monthly)" suffix in lineFields names.
 */
private val FALLBACK_PERIOD_LABEL_HUMAN =
    mapOf("day" to "Daily", "week" to "Weekly", "month" to "Monthly", "year" to "Yearly", "one-time" to "One-time")

/**
 * Drives lineFields units; one-time maps to an empty string rather than null.
 */
private val FALLBACK_PERIOD_AMT =
    mapOf("day" to "day", "week" to "week", "month" to "month", "year" to "year", "one-time" to "")
