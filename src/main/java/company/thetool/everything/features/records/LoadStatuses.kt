/*
 * Returns svc.recordStatuses() unchanged, so record statuses come straight from svc.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.loadStatuses() = svc.recordStatuses()
