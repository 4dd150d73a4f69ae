/*
 * Saves the terms_and_conditions text to the entity's terms_copy field, toasting success or
 * failure.
 */
package company.thetool.everything.features.contracts

suspend fun PurchaseOrderStore.saveTermsToEntity(entity: String) {
    try {
        CAPI.update("workspace_entities", entity, mapOf("terms_copy" to get("terms_and_conditions").getText()))
        CToasts.show("Saved as default for future contracts")
    } catch (_: Exception) {
        // Exceptions from reading the terms also land here.
        CToasts.show("Failed to save to entity", error = true)
    }
}
