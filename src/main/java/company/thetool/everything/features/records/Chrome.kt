package company.thetool.everything.features.records

/** Runs loadChrome for this record. */
internal suspend fun RecordDetailModel.chrome() {
    // No id is passed here, unlike loadGrowth in growth.
    loadChrome()
}
