package company.thetool.everything.features.records

/** `onFindPhone` — find-phone action of the person action row. */
suspend fun personActionRowFindPhone(model: RecordDetailModel) {
    // Exceptions from findPhone() are not caught here and reach the caller.
    model.findPhone()
}
