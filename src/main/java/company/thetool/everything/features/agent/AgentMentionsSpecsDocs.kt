/*
 * Finds up to 25 docs whose title matches the term, returning only id and title.
 */
package company.thetool.everything.features.agent

import company.thetool.everything.data.Db
import company.thetool.everything.data.objects

import kotlinx.serialization.json.JsonObject

internal suspend fun searchDocs(term: String): List<JsonObject> = Db.from("docs")
    .select("id, title")
    .isNull("deleted_at")
    .ilike("title", term)
    .limit(25)
    .execute()
    .json
    .objects()
