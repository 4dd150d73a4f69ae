/*
 * Passes a role's id, the table "person_experiences" and its result messages to deleteRow.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

suspend fun RecordDetailModel.deleteExperience(role: JsonObject) {
    val id = role.getId()
    deleteRow(this, "person_experiences", id, "Experience removed", "Failed to delete experience")
}
