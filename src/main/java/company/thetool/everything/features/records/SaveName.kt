/*
 * Saves the name as given, with no empty-string check.
 */
package company.thetool.everything.features.records

public suspend fun saveName(model: RecordDetailModel, value: String) {
  model.save("name", value)
}
