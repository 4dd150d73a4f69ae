/*
 * Extension on RecordDetailModel making the same enrich(true, true) call as enrichAfterSave.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.enrichAfterSaveMany() {
    enrich(true, true)
}
