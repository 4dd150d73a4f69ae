package company.thetool.everything.features.records

/** Loads the shared record chrome for the person. */
internal suspend fun RecordDetailModel.personChrome() {
    // Only the shared chrome is loaded; no person-specific rows here.
    loadChrome()
}
