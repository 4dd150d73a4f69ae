/*
 * Suspends until RecordsService.personas() returns, and passes its RecordOption list on unchanged.
 */
package company.thetool.everything.features.records

suspend fun fetchPersonas(): List<RecordOption> = RecordsService.personas()
