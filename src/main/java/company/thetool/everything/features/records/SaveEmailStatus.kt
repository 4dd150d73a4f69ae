/*
 * Saves the given status string unchanged under "email_status".
 */
package company.thetool.everything.features.records

public suspend fun saveEmailStatus(model: RecordDetailModel, status: String) {
  model.save("email_status", status)
}
