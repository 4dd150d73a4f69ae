/*
 * One quote line that derives its total from price, quantity and discount.
 */
package company.thetool.everything.features.contracts

data class QuoteLine(val id: String, val name: String, val price: Double, val unit: String, val quantity: Double, val discountType: String, val discountValue: Double) {
    val subtotal: Double get() = price * quantity
    /**
     * Subtotal 100: percent 10 gives 90, fixed 150 floors at 0.
     */
    val total: Double get() = when (discountType) { "percent" -> subtotal * (1 - discountValue / 100); "fixed" -> maxOf(0.0, subtotal - discountValue); else -> subtotal }
}
