/*
 * Forwards the given role and this model to setPrimary, unchanged.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

suspend fun RecordDetailModel.makeRolePrimary(role: JsonObject) = setPrimary(this, role)
