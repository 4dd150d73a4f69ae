/*
 * Loads all tags, ordered by name, into SeqTag values.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J

/** Best-effort: a failure yields an empty list. */
suspend fun tagsReq(): List<SeqTag> = runCatching {
    val rows = J(Db.from("tags")
        .select("*")
        .order("name")
        .execute().json).array
    // Rows for which SeqTag.of returns null are dropped rather than failing the whole list.
    rows.mapNotNull { SeqTag.of(it) }
}.getOrDefault(emptyList())
