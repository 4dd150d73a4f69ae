package company.thetool.everything.features.records

/** Settles the contact's email on visit. */
suspend fun personDetailSettleEmail(model: RecordDetailModel) {
    // Suspends until settling returns; exceptions are not caught here.
    model.settleEmailOnVisit()
}
