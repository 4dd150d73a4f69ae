/*
 * Loads every email component ordered by name through runQuery in the given scope. Each row
 * carries an owner object with the full_name, avatar_url and email of the owner's profile. A null
 * result is returned as is.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope

internal class LoadComponents(private val scope: CoroutineScope) {
    suspend fun load(): List<J>? {
        return runQuery(
            scope,
            // Each component's owner profile is joined through the named foreign key.
            Db.from("email_components").select(
                "*, owner:profiles!email_components_user_id_profiles_fkey(full_name, avatar_url, email)",
            ).order("name"),
        )
    }
}
