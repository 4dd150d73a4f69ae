/*
 * Parses one brief revision from JSON: identity and status from the top level, headline and four
 * string lists from the nested digest.
 */
package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement

/** A brief revision with the headline and lists of its digest. */
data class BriefVersion(
    val id: String,
    val briefDate: String?,
    val revision: Int,
    val status: String,
    val generatedAt: String,
    val headline: String,
    val week: List<String>,
    val todos: List<String>,
    val moving: List<String>,
    val waiting: List<String>
) {
    companion object {
        fun parse(j: JsonElement): BriefVersion {
            // Without a digest, error throws IllegalStateException instead of building a version
            // with empty lists.
            val digest = j.o("digest") ?: error("no digest")
            // A missing id throws; revision, status, generatedAt and headline default to 0,
            // "ready" and empty strings.
            return BriefVersion(
                id = j.s("id")!!,
                briefDate = j.s("briefDate"),
                revision = j.d("revision")?.toInt() ?: 0,
                status = j.s("status") ?: "ready",
                generatedAt = j.s("generatedAt") ?: "",
                headline = digest.s("headline") ?: "",
                week = digest.strings("week"),
                todos = digest.strings("todos"),
                moving = digest.strings("moving"),
                waiting = digest.strings("waiting")
            )
        }
    }
}
