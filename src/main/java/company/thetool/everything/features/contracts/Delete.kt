/*
 * Deletes a row and calls store.load; the id leaves store.pending even when deletion fails.
 */
package company.thetool.everything.features.contracts

suspend fun delete(table: String, id: String, failure: String, store: TemplatesStore) {
    try { CAPI.delete(table, id); store.load() } catch (e: Exception) { CToasts.show(failure, true) }
    store.pending = store.pending - id
}
