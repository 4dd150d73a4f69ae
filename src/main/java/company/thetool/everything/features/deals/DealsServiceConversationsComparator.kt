/*
 * Orders conversation objects newest first by last_message_at; a missing date counts as the epoch,
 * so undated conversations sort last.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.features.records.dateOf

import java.time.Instant

import kotlinx.serialization.json.JsonObject

/** Most-recent `last_message_at` first. */
object DealsServiceConversationsComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int {
        // Reading b into ta and a into tb reverses the order: a at noon and b at nine give a
        // negative result, so a sorts first.
        val ta = dateOf(b, "last_message_at") ?: Instant.EPOCH
        val tb = dateOf(a, "last_message_at") ?: Instant.EPOCH
        return ta.compareTo(tb)
    }
}
