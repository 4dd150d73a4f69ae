/*
 * Wraps company search as a suspend function object that passes each query to RecordsService.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

internal class RecordCompanySearch : suspend (String) -> List<JsonObject> {
    override suspend fun invoke(q: String): List<JsonObject> = RecordsService.searchCompanies(q)
}
