/*
 * Removes the role's contact_id under key; a missing id is sent empty.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

suspend fun RecordDetailModel.removeRoleAction(key: String, role: JsonObject) =
    removeRole(key, role.text("contact_id").orEmpty())
