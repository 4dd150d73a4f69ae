/*
 * Returns whatever svc.departments() yields, with no filtering or caching here.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.loadDepartments() = svc.departments()
