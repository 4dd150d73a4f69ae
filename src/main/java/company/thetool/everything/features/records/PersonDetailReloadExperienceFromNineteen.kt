package company.thetool.everything.features.records

/** Reloads the record's experience. */
suspend fun personDetailReloadExperienceFromNineteen(model: RecordDetailModel) {
    // Same call as the Sixteen variant; exceptions are not caught here.
    model.reloadExperience()
}
