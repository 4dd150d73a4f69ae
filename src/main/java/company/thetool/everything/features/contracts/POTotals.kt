package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.max

/** Totals of a purchase order, plus helpers that read its line items. A line's
 *  `discount_type` is "percent" or "fixed"; any other type means no discount. */
data class POTotals(
    val subtotal: Double,
    val discount: Double,
    val tax: Double,
    val total: Double,
    val taxRate: Double,
) {
    companion object {
        /** Totals for a PO with [lines] under a [taxRate] (%, `0` = no tax). */
        fun of(lines: List<J>, taxRate: Double): POTotals {
            var subtotal = 0.0
            var discount = 0.0
            lines.forEach { li ->
                subtotal += price(li) * li["quantity"].num
                discount += discount(li)
            }
            // Percent discounts are not capped, so the total discount can exceed the subtotal. The
            // floor keeps net at zero or above.
            val net = max(0.0, subtotal - discount)
            // Tax applies to the discounted net, e.g. net 200 at 8 gives 16 tax and a total of
            // 216. A zero or negative rate adds no tax.
            val tax = if (taxRate > 0) net * taxRate / 100 else 0.0
            return POTotals(subtotal, discount, tax, net + tax, taxRate)
        }

        /** The line's unit price, falling back to the product's price. */
        fun price(li: J): Double =
            li["unit_price"].double ?: li["product"]["price"].double ?: 0.0

        /** li.name or product.name or "Product". */
        fun name(li: J): String =
            li["name"].text ?: li["product"]["name"].text ?: "Product"

        /** li.unit (trimmed) or product.unit. */
        fun unit(li: J): String {
            val unit = li["unit"]
            // A line's own unit wins even when it trims to empty. The product unit is used only
            // when the line has no such value.
            if (unit.element is JsonPrimitive && !unit.isNull) return (unit.string ?: "").trim()
            return li["product"]["unit"].text ?: ""
        }

        /** Per-line discount; a fixed discount is capped at the gross line amount. */
        fun discount(li: J): Double {
            val gross = price(li) * li["quantity"].num
            // A negative fixed value counts as 0, and a fixed value above gross is capped: gross
            // 30 with value 50 gives 30.
            val value = li["discount_value"].num
            return when (li["discount_type"].text) {
                "percent" -> gross * value / 100
                "fixed" -> minOf(gross, max(0.0, value))
                else -> 0.0
            }
        }

        /** A line's payable total: gross − discount, never negative. */
        fun lineTotal(li: J): Double =
            max(0.0, price(li) * li["quantity"].num - discount(li))

        /** Whole quantities render bare; others drop trailing zeros. */
        fun qty(v: Double): String =
            if (v == kotlin.math.round(v)) v.toLong().toString() else v.toString().trimEnd('0').trimEnd('.')
    }
}
