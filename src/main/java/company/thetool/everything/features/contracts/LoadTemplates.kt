/*
 * Loads email templates ordered by name, with only the id, name, body, user_id and visibility
 * columns. A null runQuery result is passed through.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope

internal class LoadTemplates(private val scope: CoroutineScope) {
    suspend fun load(): List<J>? {
        return runQuery(
            scope,
            Db.from("email_templates").select("id, name, body, user_id, visibility").order("name"),
        )
    }
}
