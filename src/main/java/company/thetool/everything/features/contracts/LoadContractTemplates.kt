/*
 * Selects contract_templates rows ordered on updated_at with a false second flag, with the owner's
 * full_name, avatar_url and email pulled through the user_id profiles key, then passes the query
 * to q.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope

suspend fun loadContractTemplates(scope: CoroutineScope): List<J> {
    val query = Db.from("contract_templates")
        .select("*, owner:profiles!contract_templates_user_id_profiles_fkey(full_name, avatar_url, email)")
        .order("updated_at", false)
    return q(scope, query)
}
