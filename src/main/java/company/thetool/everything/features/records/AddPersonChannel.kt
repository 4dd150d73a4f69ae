/*
 * Adds a contact channel of the given kind by calling model.addChannel.
 */
package company.thetool.everything.features.records

internal suspend fun addPersonChannel(model: RecordDetailModel, kind: String, v: String) = model.addChannel(kind, v)
