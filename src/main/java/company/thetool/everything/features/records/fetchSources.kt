/*
 * Extension on RecordListStore that asks RecordsService.sources for the options of the store's own
 * entity.
 */
package company.thetool.everything.features.records

suspend fun RecordListStore.fetchSources(): List<RecordOption> =
    RecordsService.sources(entity)
