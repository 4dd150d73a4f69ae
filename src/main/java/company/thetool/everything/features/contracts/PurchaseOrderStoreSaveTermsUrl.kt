package company.thetool.everything.features.contracts

// An empty URL is stored as null; failures are ignored.
suspend fun PurchaseOrderStore.saveTermsUrl(entity: String, v: String) { runCatching { CAPI.update("workspace_entities", entity, mapOf("terms_url" to v.ifEmpty { null })) } }
