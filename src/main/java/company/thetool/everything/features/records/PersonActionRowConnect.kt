package company.thetool.everything.features.records

/** `onConnect` — connect action of the person action row. */
suspend fun personActionRowConnect(model: RecordDetailModel) {
    // Exceptions from connect() are not caught here and reach the caller.
    connectPerson(model)
}
