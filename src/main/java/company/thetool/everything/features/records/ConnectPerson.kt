/*
 * Connects the record shown by the model by calling model.connect.
 */
package company.thetool.everything.features.records

suspend fun connectPerson(model: RecordDetailModel) = model.connect()
