/*
 * Extension on RecordListStore that reruns its loadFilterCatalog(), so it must be called from a
 * coroutine.
 */
package company.thetool.everything.features.records

suspend fun RecordListStore.reloadFilterCatalog() {
    loadFilterCatalog()
}
