package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * `activity_logs` reader for a ticket. The feed merges two sources:
 *
 * - the ticket's own events (`entity_type = 'ticket'`);
 * - the ticket's requester's events (`entity_type = 'contact'`).
 *
 * Newest first, capped at 100 rows. A failed read counts as an empty list.
 */
internal suspend fun SupportService.activity(ticket: TicketRecord): List<ActivityLog> = coroutineScope {
    // Run the two reads concurrently.
    val ownDeferred = async {
        runCatching {
            rows(
                Db.from("activity_logs").select("*")
                    .eq("entity_type", "ticket")
                    .eq("entity_id", ticket.id)
                    .order("created_at", ascending = false)
                    .limit(100)
            )
        }.getOrDefault(emptyList())
    }
    // The embedded requester wins over the stored contact id. With neither, the contact read is
    // skipped and contributes nothing.
    val requesterId = ticket.requester?.id ?: ticket.requesterContactId
    val contactDeferred = async {
        if (requesterId == null) emptyList()
        else runCatching {
            rows(
                Db.from("activity_logs").select("*")
                    .eq("entity_type", "contact")
                    .eq("entity_id", requesterId)
                    .order("created_at", ascending = false)
                    .limit(100)
            )
        }.getOrDefault(emptyList())
    }

    val ownLogs = ownDeferred.await().map { ActivityLog.from(it) }
    val contactLogs = contactDeferred.await().map { ActivityLog.from(it) }.map { log ->
        // Resolve the requester's name from the in-memory ticket when the row
        // didn't carry one.
        if (log.contactName != null) log
        else log.copy(
            contactName = ticket.requester?.name,
            contactImageUrl = ticket.requester?.imageUrl,
        )
    }

    // Each source is capped at 100, so up to 200 rows merge here and are cut back to 100. Rows
    // whose timestamp doesn't parse sort as the epoch, which puts them last.
    val sorted = (ownLogs + contactLogs)
        .sortedByDescending { SupportFormat.instant(it.createdAt) ?: Instant.EPOCH }
        .take(100)

    // Hydrate author names + avatars from `profiles` by actor_id.
    val actorIds = sorted.mapNotNull { it.actorId }.distinct()
    // With no actors, the profile query and its empty `in` list are skipped.
    if (actorIds.isEmpty()) return@coroutineScope sorted

    // A failed profile read leaves the logs without names instead of failing the feed.
    val profileRows = runCatching {
        rows(
            Db.from("profiles")
                .select("id, full_name, avatar_url")
                .`in`("id", actorIds)
        )
    }.getOrDefault(emptyList())
    val profilesById = profileRows.associateBy { it.get("id").str }

    sorted.map { log ->
        val profile = profilesById[log.actorId]
        // A log whose actor has no profile row keeps its own name and avatar.
        if (profile == null) log
        else log.copy(
            actorName = profile.get("full_name").text,
            actorAvatarUrl = profile.get("avatar_url").text,
        )
    }
}
