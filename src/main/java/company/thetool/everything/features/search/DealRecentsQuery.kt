/*
 * Fetches deals whose id is in dealIds but requests only the id column, so each returned
 * JsonObject holds just an id.
 */
package company.thetool.everything.features.search

import company.thetool.everything.data.Db
import company.thetool.everything.data.objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class DealRecentsQuery(private val dealIds: List<String>) {
    suspend operator fun invoke(scope: CoroutineScope): List<JsonObject>? {
        // An empty id list returns an empty list without querying; any failure below returns null.
        if (dealIds.isEmpty()) return emptyList()
        return runCatching {
            Db.from("deals")
                .select("id")
                .`in`("id", dealIds)
                .execute()
                .array
                .objects()
        }.getOrNull()
    }
}
