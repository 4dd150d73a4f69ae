/*
 * Passes the search term straight through to RecordsService.searchCompanies.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

internal suspend fun companySearch(term: String): List<JsonObject> = RecordsService.searchCompanies(term)
