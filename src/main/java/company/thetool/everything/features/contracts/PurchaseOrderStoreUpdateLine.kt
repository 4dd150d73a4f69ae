package company.thetool.everything.features.contracts

import kotlinx.coroutines.delay

suspend fun PurchaseOrderStore.updateLine(immediate: Boolean, lineId: String, values: Map<String, Any?>) {
    // Debounce edits unless the change must be saved right away
    if (!immediate) delay(400L)
    // A failed save only shows a toast; the values are neither retried nor kept.
    try { CAPI.update("purchase_order_line_items", lineId, values) } catch (_: Exception) { CToasts.show("Failed to save changes", error = true) }
}
