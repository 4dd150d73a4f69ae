package company.thetool.everything.features.records

/** Refreshes the record if it is stale. */
suspend fun personDetailRefreshIfStale(model: RecordDetailModel) {
    // Suspends until the refresh returns; exceptions are not caught here.
    model.refreshIfStale()
}
