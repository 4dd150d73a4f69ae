package company.thetool.everything.features.records

/** `ActionRow.onSaveStatus` — saves the status field, "none" when cleared. */
suspend fun personDetailSaveStatus(
  model: RecordDetailModel,
  v: String?,
) {
  // A cleared (null) value is saved as the string "none", never as null.
  model.save("status", v ?: "none")
}
