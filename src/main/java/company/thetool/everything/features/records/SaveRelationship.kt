/*
 * Saves the relationship value as given, including an empty string.
 */
package company.thetool.everything.features.records

public suspend fun saveRelationship(model: RecordDetailModel, value: String) {
  model.save("relationship", value)
}
