/*
 * Fetches the id, full name and avatar URL of each deal owner from the profiles table, filtered to
 * the given owner ids.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.data.Db

internal class OverviewModelLoadDealsProfiles(private val ownerIds: Set<String>) {
    suspend operator fun invoke(): List<J> =
        if (ownerIds.isEmpty()) {
            emptyList()
        } else {
            // Any failure of the query or of row conversion yields an empty list.
            runCatching {
                InsightService.rows(
                    Db.from("profiles").select("id, full_name, avatar_url").`in`("id", ownerIds)
                )
            }.getOrDefault(emptyList())
        }
}

/** The profiles of the given deal owners. */
internal suspend fun loadDealOwners(ownerIds: Set<String>): List<J> = OverviewModelLoadDealsProfiles(ownerIds)()
