/*
 * Fetches call dispositions and purposes from two calling API paths, reading the array under the
 * named key of a JSON object. Any fetch or parse failure, or a missing key, gives an empty list.
 * Rows without an `id` are dropped, a missing name becomes empty, and `color` stays null.
 */
package company.thetool.everything.features.calls

import company.thetool.everything.api.Api
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import kotlinx.serialization.json.JsonObject

/** A configurable call disposition or purpose, loaded from the calling API. */
data class CallOption(val id: String, val name: String, val color: String? = null) {

    companion object {
        suspend fun dispositions(): List<CallOption> = load("/api/calling/dispositions", "dispositions")

        suspend fun purposes(): List<CallOption> = load("/api/calling/purposes", "purposes")

        private suspend fun load(path: String, key: String): List<CallOption> =
            runCatching {
                // A non-object response becomes null and ends as an empty list.
                val root = Api.getJson(path) as? JsonObject
                root?.get(key).objects()
            }.getOrNull().orEmpty().mapNotNull { row ->
                CallOption(
                    id = row.str("id") ?: return@mapNotNull null,
                    name = row.str("name").orEmpty(),
                    color = row.str("color"),
                )
            }
    }
}
