/*
 * Passes an education entry's id, the table "person_education" and its result messages to
 * deleteRow.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

suspend fun RecordDetailModel.deleteEducation(education: JsonObject) {
    val id = education.getId()
    deleteRow(this, "person_education", id, "Education removed", "Failed to delete education")
}
