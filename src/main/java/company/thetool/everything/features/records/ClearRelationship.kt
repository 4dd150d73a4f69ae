/*
 * Passes null as the relationship value to the model's save.
 */
package company.thetool.everything.features.records

public suspend fun clearRelationship(model: RecordDetailModel) {
  model.save("relationship", null)
}
