/*
 * Reads the id and name of at most 300 sequences, ordered by name, to fill the sequence picker.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.data.Db

// Any failure yields an empty list.
internal suspend fun loadSequences(): List<J> = runCatching {
    Db.from("sequences").select("id, name")
        .order("name", false).limit(300).execute().let { J(it.json).array }
}.getOrDefault(emptyList())
