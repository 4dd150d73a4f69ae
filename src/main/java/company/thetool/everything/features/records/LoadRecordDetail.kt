package company.thetool.everything.features.records

// Loads the record detail into the model.
suspend fun loadRecordDetail(model: RecordDetailModel) {
    // Any exception from the load is not caught here and reaches the caller.
    model.load()
}
