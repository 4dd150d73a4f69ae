/*
 * Builds one record's activity feed by merging two sources into a single list of ActivityItem
 * values: activity rows, and audit entries returned by a backend function. Activity rows are
 * capped, then their people are resolved through two batched id lookups kept in maps, and each row
 * is rendered with styled detail lines. Audit entries are converted afterwards with their own
 * wording. The ink and muted colors only tint spans, and the combined list is ordered by
 * ActivityByDateDescending.
 */
package company.thetool.everything.features.records

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import company.thetool.everything.data.Db
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// ── Loading ───────────────────────────────────────────────────────────────────────────

/**
 * Assembles the "Recent Activity" feed. The record's own activity, the linked
 * people's activity and the audit log are fetched concurrently. The newest 100
 * activity rows get their actor (profile) or visitor names resolved; a failed
 * name lookup leaves the names empty. Audit log entries are appended and the
 * whole feed is returned newest first.
 */
internal suspend fun CoroutineScope.loadRecordActivity(
    entity: String,
    entityId: String,
    contactIds: List<String>,
    ink: Color,
    muted: Color,
): List<ActivityItem> {
    // These two calls are awaited without runCatching, so an exception from either one propagates
    // out of this function, unlike a failure in the audit call.
    val ownDeferred = async {
        ownActivity(entity, entityId)
    }
    val peopleDeferred = async { peopleActivity(contactIds) }
    val auditDeferred = async {
        // Any failure becomes null, so the feed is still built from activity rows alone.
        runCatching {
            Db.Ai.invoke(
                "records-audit-log",
                AuditLogRequest(entity = entity, recordId = entityId, limit = 30),
            )
        }.getOrNull()
    }

    // The sort runs before take(100) so the newest rows survive. Rows without a created_at date
    // sort last when descending, so they are dropped first and are also skipped later.
    val all = (ownDeferred.await() + peopleDeferred.await())
        .sortedByDescending { it.dateOf("created_at") }
        .take(100)

    // The ids are made distinct so one `in` query fetches each profile only once.
    val actorIds = all.mapNotNull { it.text("actor_id") }.distinct()
    // Visitor names are only looked up for rows without an actor.
    val visitorIds = all
        .filter { it.text("actor_id") == null }
        .mapNotNull { it.row("metadata")?.text("visitor_id") }
        .distinct()

    // An empty id list skips the query. A failed query yields no rows, so the matching items keep
    // null names.
    val actors = if (actorIds.isEmpty()) emptyList() else runCatching {
        RecordsService.rows(
            Db.from("profiles").select("id, full_name, avatar_url")
                .`in`("id", actorIds)
        )
    }.getOrDefault(emptyList())
    val visitors = if (visitorIds.isEmpty()) emptyList() else runCatching {
        RecordsService.rows(
            Db.from("plan_visitors").select("id, name, email")
                .`in`("id", visitorIds)
        )
    }.getOrDefault(emptyList())
    // If an id appears twice, associateBy keeps the last row.
    val actorById = actors.associateBy { it.id }
    val visitorById = visitors.associateBy { it.id }

    val items = mutableListOf<ActivityItem>()
    for (ev in all) {
        val at = ev.dateOf("created_at") ?: continue
        val action = ev.text("action") ?: ""
        val meta = ev.row("metadata")
        var actorName: String? = null
        var actorAvatar: String? = null
        var viaContact = false
        // The metadata branch is reached when actor_id is missing or its profile was not returned.
        val actor = ev.text("actor_id")?.let { actorById[it] }
        when {
            actor != null -> {
                actorName = actor.text("full_name")
                actorAvatar = actor.text("avatar_url")
            }
            meta != null -> {
                val vid = meta.text("visitor_id")
                (vid?.let { visitorById[it] })?.let {
                    actorName = it.text("name") ?: it.text("email")
                    // This is set only when the visitor row supplies a name or an email.
                    viaContact = actorName != null
                }
            }
        }
        val changes = meta?.row("changes")

        // An empty from or to string counts as missing. For example, from "open" and to "" renders
        // the field label, then "open" struck through, " → ", then an italic "cleared". If clip
        // returns null, the full value is shown.
        val detailLines = if (action == "field_updated" && changes != null && changes.isNotEmpty()) {
            changes.mapNotNull { (fieldKey, raw) ->
                val c = raw as? JsonObject
                val from = c?.raw("from")?.takeIf { it.isNotEmpty() }
                val to = c?.raw("to")?.takeIf { it.isNotEmpty() }
                buildAnnotatedString {
                    withStyle(SpanStyle(color = ink.copy(alpha = 0.7f), fontWeight = FontWeight.Medium)) {
                        append(RecordActivityLabels.field(fieldKey))
                    }
                    append(": ")
                    if (from != null) {
                        withStyle(SpanStyle(color = muted.copy(alpha = 0.6f), textDecoration = TextDecoration.LineThrough)) {
                            append(RecordActivityLabels.clip(from) ?: from)
                        }
                        append(" → ")
                    } else {
                        append("set to ")
                    }
                    if (to != null) {
                        append(RecordActivityLabels.clip(to) ?: to)
                    } else {
                        withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append("cleared") }
                    }
                }
            }
        } else {
            // Other actions, or field updates with no changes, fall back to plain-text detail
            // lines.
            RecordActivityLabels.details(action, meta).map { AnnotatedString(text = it) }
        }
        // The "a-" prefix here and the "u-" prefix on audit items keep keys from the two sources
        // distinct.
        val itemKey = "a-${ev.id}"
        val label = RecordActivityLabels.label(action)
        val viaImageUrl = meta?.text("_contact_image_url")
        items.add(
            ActivityItem(itemKey, at, actorName, actorAvatar, action, label, detailLines, viaContact, meta?.text("_contact_name"), viaImageUrl),
        )
    }

    (auditDeferred.await() as? JsonObject)?.rows("logs")?.forEach { log ->
        val ts = log.dateOf("created_at") ?: return@forEach
        // Missing changes become an empty map, which leads to the metadata fallback below.
        val changes = log.row("changes") ?: JsonObject(emptyMap())
        val detailLines = changes.mapNotNull { (fieldKey, raw) ->
            val c = raw as? JsonObject
            // Both from/to and old/new keys are accepted. Unlike activity rows, empty strings are
            // kept here, and values are cut to 60 characters.
            val from = c?.raw("from") ?: c?.raw("old")
            val to = c?.raw("to") ?: c?.raw("new")
            buildAnnotatedString {
                withStyle(SpanStyle(color = ink.copy(alpha = 0.7f), fontWeight = FontWeight.Medium)) {
                    append(RecordActivityLabels.field(fieldKey))
                }
                append(" changed ")
                if (from != null) {
                    append("from ")
                    withStyle(SpanStyle(color = ink.copy(alpha = 0.8f))) { append(from.take(60)) }
                    append(" to ")
                } else append("to ")
                if (to != null) {
                    withStyle(SpanStyle(color = ink.copy(alpha = 0.8f))) { append(to.take(60)) }
                } else {
                    withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append("empty") }
                }
            }
        }.ifEmpty {
            // The fallback is the first present value of name, title or subject, cut to 60
            // characters. If none is present, the entry has no detail lines.
            log.row("metadata")
                ?.let { it.text("name") ?: it.text("title") ?: it.text("subject") }
                ?.take(60)
                ?.let { listOf(AnnotatedString(it)) }
                ?: emptyList()
        }
        // The label receives the possibly null action, while the stored action uses "" after the
        // "audit:" prefix.
        val aaction = log.text("action")
        val audAction = aaction ?: ""
        items.add(
            ActivityItem(
                id = "u-${log.id}",
                date = ts,
                actor = log.row("actor")?.text("full_name") ?: "Someone",
                avatar = log.row("actor")?.text("avatar_url"),
                action = "audit:$audAction",
                label = RecordActivityLabels.audit(aaction),
                details = detailLines,
            ),
        )
    }
    // This final sort interleaves audit items with activity items by date.
    return items.sortedWith(ActivityByDateDescending())
}

/** The body of the records-audit-log function: the record's last [limit] audit entries. */
@Serializable
internal data class AuditLogRequest(val entity: String, val recordId: String, val limit: Int)
