package company.thetool.everything.features.records

import company.thetool.everything.nav.AppNav

// Deletes the record, then leaves the page when the delete succeeded.
suspend fun deleteRecordAndBack(model: RecordDetailModel, nav: AppNav) {
    // When the delete reports failure, navigation is skipped and the page stays open.
    if (model.delete()) nav.back()
}
