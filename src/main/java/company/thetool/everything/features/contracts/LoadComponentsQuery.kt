/*
 * Selects email_components rows ordered by name, with the owner's full_name, avatar_url and email
 * pulled through the user_id profiles key, and passes the query to q.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope

suspend fun loadComponents(scope: CoroutineScope): List<J> {
    val query = Db.from("email_components")
        .select("*, owner:profiles!email_components_user_id_profiles_fkey(full_name, avatar_url, email)")
        .order("name")
    return q(scope, query)
}
