/*
 * Builds a name-ordered email_templates query and returns q's result.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope

/**
 * Loads email templates ordered by name.
 */
suspend fun CoroutineScope.loadEmailTemplates(): List<J> {
    // Each row gets an owner field holding the linked profile's full_name, avatar_url and email.
    val query = Db.from("email_templates")
        .select("*, owner:profiles!email_templates_user_id_profiles_fkey(full_name, avatar_url, email)")
        .order("name")
    return q(query)
}
