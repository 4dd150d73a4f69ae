/*
 * Runs the education query inside safe; orEmpty turns a null result into an empty list.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.loadEducation(): List<JsonObject> = safe { loadEducationRows() }.orEmpty()
