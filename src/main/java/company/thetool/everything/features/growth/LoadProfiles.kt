/*
 * Fetches the id, full name and email for the given owner ids from profiles. An empty list skips
 * the query, and any thrown error returns an empty list.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsDB

internal suspend fun loadProfiles(owners: List<String>): List<SJ> {
    if (owners.isEmpty()) return emptyList()
    return runCatching {
        SettingsDB.json(
            Db.from("profiles").select("id, full_name, email").`in`("id", owners),
        ).array
    }.getOrDefault(emptyList())
}
