/*
 * Looks up at most 25 rows of one table whose nameKey column matches the term case-insensitively.
 */
package company.thetool.everything.features.agent

import company.thetool.everything.data.Db
import company.thetool.everything.data.objects

import kotlinx.serialization.json.JsonObject

/**
 * The term is passed unchanged as the pattern, so any wildcards must already be in it.
 */
internal suspend fun searchSimple(table: String, cols: String, nameKey: String, term: String): List<JsonObject> =
    Db.from(table).select(cols).ilike(nameKey, term).limit(25).execute().json.objects()
