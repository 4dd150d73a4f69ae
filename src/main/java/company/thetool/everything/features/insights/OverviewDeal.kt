/*
 * Computes a deal's contract length in months, its total contract value, its monthly and annual
 * recurring figures, and the one figure and label to show for it, all fixed once in the
 * initializer from the row's fields. When product lines are given, the total is rebuilt from their
 * prices, intervals and quantities, scaled by user count and contract length, then discounted and
 * rounded to cents. The name, stage, contacts and companies are re-read from the row on each
 * access.
 */
package company.thetool.everything.features.insights

import kotlin.math.roundToLong

/** A deal plus its computed value figures. When the deal has products, the value is summed
 * from them; otherwise the deal's own amount is used. */
class OverviewDeal(
    val row: J,
    products: List<J>,
    val owner: J?,
) {
    val id: String get() = row["id"].str
    val name: String get() = row["name"].str
    val stage: String get() = row["stage"].str
    val contacts: List<J> get() = row["deal_contacts"].array.map { it["contacts"].one }.filter { !it.isNull }
    val companies: List<J> get() = row["deal_companies"].array.map { it["companies"].one }.filter { !it.isNull }

    val isTerminal: Boolean get() = stage == "closed_won" || stage == "closed_lost"

    val tcv: Double
    val mrr: Double
    val arr: Double
    val displayValue: Double
    val displayLabel: String
    val arrContribution: Double get() = if (isRecurring) arr else tcv
    /** False when neither an amount nor any products give the deal a value. */
    val hasValue: Boolean

    val isRecurring: Boolean
    val contractMonths: Double

    init {
        val unit = row["contract_length_unit"].text ?: "year"
        val len = row["contract_length"].double ?: 1.0
        // A missing or unknown unit counts as 12 months, so length 2 in "quarter" gives 6 months;
        // the result is never below 1.
        val factor = when (unit) { "month" -> 1.0; "quarter" -> 3.0; "half-year" -> 6.0; else -> 12.0 }
        contractMonths = maxOf(1.0, len * factor)

        var total: Double? = row["amount"].double
        if (products.isNotEmpty()) {
            var recurMonthly = 0.0
            var oneTime = 0.0
            for (dp in products) {
                val p = dp["products"].one
                val pp = dp["product_prices"].one
                if (p.isNull && pp.isNull) continue
                // The price record's unit_amount is used when present; otherwise the product's own
                // price is used.
                var price = (if (pp.isNull) p["price"] else pp["unit_amount"]).num
                val interval = (if (pp.isNull) p["billing_interval"] else pp["billing_interval"]).text ?: "one-time"
                val qty = dp["quantity"].double ?: 1.0
                // Week and day prices are scaled to months by ×52/12 and ×365/12, and year prices
                // by /12; any other interval, such as "month", is taken as already monthly.
                when (interval) {
                    "one-time" -> oneTime += price * qty
                    "year" -> recurMonthly += (price / 12) * qty
                    "week" -> { price = (price * 52) / 12; recurMonthly += price * qty }
                    "day" -> { price = (price * 365) / 12; recurMonthly += price * qty }
                    else -> recurMonthly += price * qty
                }
            }
            val userCount = row["user_count"].double ?: 1.0
            // For example, 10 monthly, 50 one-time, 3 users and 12 months give 10×3×12 + 50×3 =
            // 510.
            var t = recurMonthly * userCount * contractMonths + oneTime * userCount

            val discountValue = row["discount_value"].num
            when (row["discount_type"].text) {
                "percent" -> if (discountValue > 0) t *= (1 - (discountValue / 100))
                "fixed" -> if (discountValue > 0) t -= discountValue
            }
            // A fixed discount above the total is clamped to 0 here.
            t = maxOf(0.0, (t * 100).roundToLong() / 100.0)
            total = t
        }
        val tcvVal = total ?: 0.0
        tcv = tcvVal
        // Only an explicit "one-time" billing_cycle is non-recurring; a missing cycle counts as
        // recurring.
        isRecurring = row["billing_cycle"].text != "one-time"
        mrr = if (isRecurring) tcvVal / contractMonths else 0.0
        arr = 12 * mrr

        // A 6-month contract shows MRR, exactly 12 months shows ARR, and longer contracts show
        // TCV.
        if (!isRecurring) {
            displayValue = tcv
            displayLabel = "One-time"
        } else if (contractMonths < 12) {
            displayValue = mrr
            displayLabel = "MRR"
        } else if (contractMonths == 12.0) {
            displayValue = arr
            displayLabel = "ARR"
        } else {
            displayValue = tcv
            displayLabel = "TCV"
        }
        // The total is null only with no products and no amount, in which case tcv is 0.
        hasValue = total != null
    }
}
