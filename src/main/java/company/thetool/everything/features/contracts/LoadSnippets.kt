/*
 * Loads every column of all email snippets, ordered by name. A null result from runQuery goes back
 * to the caller unchanged.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope

internal class LoadSnippets(private val scope: CoroutineScope) {
    suspend fun load(): List<J>? {
        return runQuery(
            scope,
            Db.from("email_snippets").select("*").order("name"),
        )
    }
}
