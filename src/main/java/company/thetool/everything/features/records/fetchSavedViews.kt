/*
 * Extension on RecordListStore that asks RecordsService.savedViews for the saved views of the
 * store's own entity.
 */
package company.thetool.everything.features.records

suspend fun RecordListStore.fetchSavedViews(): RecordsService.SavedViews =
    RecordsService.savedViews(entity)
