package company.thetool.everything.features.records

/** Runs loadGrowth for this record's id. */
internal suspend fun RecordDetailModel.growth() {
    // Passes this record's id explicitly, while loadChrome takes no argument.
    loadGrowth(id)
}
