/*
 * Builds one timeline of a contact's conversations, calls and meeting recordings. The three
 * loaders run concurrently inside coroutineScope, so a failure in one cancels the others and is
 * rethrown to the caller. Each result is then turned into Interaction entries, and the combined
 * list is sorted by date. shortDuration formats call and recording lengths as meta text.
 */
package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.Icon
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

/** Fetches conversations, calls and recordings in parallel and merges them, newest first. */
internal suspend fun loadInteractions(contactId: String): List<Interaction> = coroutineScope {
    val convos = async { ConversationsLoader(contactId) }
    val calls = async { CallHistoryLoader(contactId) }
    val recs = async { RecordingsLoader(contactId) }

    val all = mutableListOf<Interaction>()

    (convos.await() as? JsonObject)?.let { page ->
        page.rows("conversations")?.forEach { c ->
            val date = c.dateOf("last_message_at") ?: return@forEach
            val channel = c.text("channel") ?: ""
            val description = if (channel == "linkedin_comments") "LinkedIn comment"
            else RecordChannels.label(channel)
            val direction = if (c.flag("last_sender_is_outbound")) "Sent" else "Received"
            // The m-, c- and v- prefixes keep ids distinct when two sources share a row id.
            all += Interaction(
                id = "m-${c.id}",
                date = date,
                icon = RecordChannels.icon(channel),
                title = description,
                tag = direction,
                detail = c.text("snippet")?.let { RecordHTML.decode(it) },
            )
        }
    }

    val callsList = calls.await()
    callsList.asObjects().forEach { c ->
        val date = c.dateOf("created_at") ?: return@forEach
        val disposition = c.text("disposition")
        // Turns a snake_case disposition into capitalised words, so no_answer becomes "no answer"
        // and then "No Answer".
        val dispositionLabel = disposition?.replace('_', ' ')
            ?.split(' ')
            ?.joinToString(" ") { it.replaceFirstChar { c2 -> c2.uppercase() } }
        val direction = if (c.text("direction") == "inbound") "Inbound call" else "Call"
        // Duration and disposition are joined with a middle dot, and whichever is null is dropped.
        // With both missing, the empty text goes through nilIfBlank.
        val subParts = listOfNotNull(shortDuration(c.intOf("duration_seconds")), dispositionLabel)
        all += Interaction(
            id = "c-${c.id}",
            date = date,
            icon = Icon.phone,
            title = direction,
            meta = subParts.joinToString(" · ").nilIfBlank(),
            detail = c.text("notes"),
        )
    }

    (recs.await() as? JsonObject)?.let { page ->
        page.rows("recordings")?.forEach { r ->
            val date = r.dateOf("created_at") ?: return@forEach
            val title = r.text("title") ?: "Meeting"
            // Recording lengths come in milliseconds and are truncated to whole seconds, so 90500
            // becomes 90 and then "1m 30s". Anything under 1000 gives 0 and no text.
            val dur = shortDuration(r.intOf("duration_ms")?.let { it / 1000 })
            all += Interaction(
                id = "v-${r.id}",
                date = date,
                icon = Icon.video,
                title = title,
                meta = dur,
                detail = r.text("summary"),
                videoId = r.id,
            )
        }
    }

    // The sort is stable, so entries with equal dates keep the order conversations, calls,
    // recordings.
    all.sortedByDescending { it.date }
}

/** A call or recording length in seconds as short text: 45 gives "45s", 150 gives "2m 30s", 3720 gives "1h 2m". */
internal fun shortDuration(seconds: Int?): String? {
    // Null, zero and negative lengths give null, so no duration text is shown.
    if (seconds == null || seconds <= 0) return null
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return when {
        // Seconds are dropped once hours are present, and zero parts are omitted, so 3605 gives
        // "1h".
        h > 0 -> if (m > 0) "${h}h ${m}m" else "${h}h"
        m > 0 -> if (s > 0) "${m}m ${s}s" else "${m}m"
        else -> "${s}s"
    }
}
