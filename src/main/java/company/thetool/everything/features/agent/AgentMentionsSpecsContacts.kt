/*
 * Finds up to 25 contacts whose name or email matches the term, returning id, name, email,
 * image_url and job_title.
 */
package company.thetool.everything.features.agent

import company.thetool.everything.data.Db
import company.thetool.everything.data.objects

import kotlinx.serialization.json.JsonObject

internal suspend fun searchContacts(term: String): List<JsonObject> = Db.from("contacts")
    .select("id, name, email, image_url, job_title")
    .or(quotedFilterValue(term).let { value -> "name.ilike.$value,email.ilike.$value" })
    .limit(25)
    .execute()
    .json
    .objects()

/**
 * Backslashes go first so the backslashes added for quotes aren't escaped again; a"b becomes
 * "a\"b".
 */
private fun quotedFilterValue(value: String): String =
    "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
