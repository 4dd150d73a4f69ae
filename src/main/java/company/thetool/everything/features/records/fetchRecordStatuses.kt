/*
 * Suspends until RecordsService.recordStatuses() returns, and passes its RecordOption list on
 * unchanged.
 */
package company.thetool.everything.features.records

suspend fun fetchRecordStatuses(): List<RecordOption> = RecordsService.recordStatuses()
