/*
 * Extension on RecordDetailModel that calls enrich with both arguments true.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.enrichAfterSave() {
    enrich(true, true)
}
