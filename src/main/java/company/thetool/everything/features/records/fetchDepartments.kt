/*
 * Suspends until RecordsService.departments() returns, and passes its RecordOption list on
 * unchanged.
 */
package company.thetool.everything.features.records

suspend fun fetchDepartments(): List<RecordOption> = RecordsService.departments()
