/*
 * Models one product and price choice for a deal. The companion's of builds it from a JSON record
 * and fills defaults for missing id, productId and name. getSubtitle turns the stored fields into
 * a one-line price label, applying its own display defaults for a null amount, currency or
 * interval.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.features.records.asDouble
import company.thetool.everything.features.records.raw
import company.thetool.everything.features.records.text
import kotlinx.serialization.json.JsonObject
import java.util.UUID

/** A product/price option that can be offered on a deal. */
data class DealProductOption(
    val id: String,
    val productId: String,
    val priceId: String?,
    val name: String,
    val nickname: String?,
    val imageUrl: String?,
    val unitAmount: Double?,
    val currency: String?,
    val billingInterval: String?,
    val intervalCount: Int?,
) {
    /**
     * Example: amount 9.5, currency null, interval "month", intervalCount 1 and nickname "Pro"
     * give "Pro · <USD price>/mo". The price text comes from DealFormat.money.
     */
    fun getSubtitle(): String {
        val unitAmount = unitAmount ?: 0.0
        val price = DealFormat.money(unitAmount, currency ?: "USD", 2)
        val billingInterval = billingInterval ?: "month"
        val intervalMap = mapOf(
            "day" to "day",
            "week" to "wk",
            "month" to "mo",
            "year" to "yr"
        )
        // Values missing from the map, such as "one-time", pass through unchanged as the suffix.
        val short = intervalMap[billingInterval] ?: billingInterval
        // Any intervalCount above 1 gives the generic "/period" suffix, not a count. For example,
        // a 3-month interval shows "<price>/period".
        val base =
            if (billingInterval == "one-time") {
                "$price one-time"
            } else if (intervalCount == null || intervalCount <= 1) {
                "$price/$short"
            } else {
                "$price/period"
            }
        return if (nickname.isNullOrEmpty()) base else "$nickname \u00b7 $base"
    }

    companion object {
        fun of(r: JsonObject): DealProductOption {
            // A record without an id gets a random UUID, so parsing it twice yields different ids.
            val id = r.text("id") ?: UUID.randomUUID().toString()
            return DealProductOption(
                id = id,
                productId = r.text("productId") ?: id,
                priceId = r.text("priceId"),
                name = r.raw("name") ?: "",
                nickname = r.text("nickname"),
                imageUrl = r.text("imageUrl"),
                unitAmount = r["unitAmount"].asDouble(),
                currency = r.text("currency"),
                billingInterval = r.text("billingInterval"),
                intervalCount = r["intervalCount"].asDouble()?.toInt(),
            )
        }
    }
}
