/*
 * Private helper that does nothing but call refreshIfStale on the record model.
 */
package company.thetool.everything.features.records

private suspend fun RecordDetailModel.refreshIfStaleOnConnect() { refreshIfStale() }
