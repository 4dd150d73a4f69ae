/*
 * Saves the job title, turning an empty string into null.
 */
package company.thetool.everything.features.records

public suspend fun saveJobTitle(model: RecordDetailModel, value: String) {
  model.save("job_title", value.takeUnless(String::isEmpty))
}
