/*
 * Fetches every tag column for up to 500 tags, sorted by name, and exposes the query to
 * ContractsListStore as loadTags.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db

internal suspend fun tagsQuery(): List<company.thetool.everything.features.automation.J> =
    CAPI.rows(
        Db
            .from("tags")
            .select("*")
            .order("name")
            .limit(500),
    )

internal suspend fun ContractsListStore.loadTags() = tagsQuery()
