/*
 * Finds up to 25 companies whose name or domain matches the term, returning id, name, domain and
 * logo_url as JSON objects.
 */
package company.thetool.everything.features.agent

import company.thetool.everything.data.Db
import company.thetool.everything.data.objects

import kotlinx.serialization.json.JsonObject

internal suspend fun searchCompanies(term: String): List<JsonObject> = Db.from("companies")
    .select("id, name, domain, logo_url")
    .or(quotedFilterValue(term).let { value -> "name.ilike.$value,domain.ilike.$value" })
    .limit(25)
    .execute()
    .json
    .objects()

/**
 * Backslashes are escaped before quotes, or the quote escapes would be doubled; a"b becomes
 * "a\"b".
 */
private fun quotedFilterValue(value: String): String =
    "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
