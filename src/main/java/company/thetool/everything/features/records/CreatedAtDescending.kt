package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.util.Comparator

/** Newest first; entries without created_at count as the epoch. */
internal class CreatedAtDescending : Comparator<JsonObject> {
    /**
     * The arguments are swapped so that later instants sort before earlier ones.
     */
    override fun compare(a: JsonObject, b: JsonObject): Int =
        (dateOf(b, "created_at") ?: Instant.EPOCH).compareTo(dateOf(a, "created_at") ?: Instant.EPOCH)
}
