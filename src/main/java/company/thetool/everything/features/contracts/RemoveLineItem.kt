/*
 * Deletes a purchase order line item by id, showing a toast instead of rethrowing any failure.
 */
package company.thetool.everything.features.contracts

internal suspend fun removeLineItem(lid: String) {
    try {
        CAPI.delete("purchase_order_line_items", lid)
    } catch (e: Exception) {
        CToasts.show("Failed to remove item", true)
    }
}
