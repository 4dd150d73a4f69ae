package company.thetool.everything.features.records

/** Reloads the record's experience. */
suspend fun personDetailReloadExperienceFromSixteen(model: RecordDetailModel) {
    // Same call as the Nineteen variant; exceptions are not caught here.
    model.reloadExperience()
}
