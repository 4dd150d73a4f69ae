/*
 * Delegates to loadGrowth with the given company id and returns Unit, discarding any result.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.loadGrowthFor(companyId: String) { loadGrowth(companyId) }
