/*
 * Suspends until RecordsService.allTags() returns, and passes its raw JsonObject list on
 * unchanged.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

suspend fun fetchAllTags(): List<JsonObject> = RecordsService.allTags()
