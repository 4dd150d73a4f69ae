/*
 * Builds the sequence list payload from one joined read of every non-archived contact_outreach
 * sequence, newest update first, with its steps, enrollments and tag links. It first walks those
 * rows to map step ids to sequences, sort steps by type and map enrollment ids to contact ids. It
 * then loads completed executions of the counted steps and folds them into per-sequence sets of
 * distinct recipients. The member and tag requests run alongside this work. Members are awaited
 * before the items are built, and tags only at the end.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// =====================================================================
// Single all-sequence load feeding the list card.
// One sequences+steps+enrollments+tags read plus one batched executions read,
// then the perf-observability folds done client-side.
// =====================================================================

/** Builds the list payload. The member + tag lookups start right after the
 *  sequences read and run concurrently with the executions read and the folds. */
@Suppress("LongMethod")
internal suspend fun CoroutineScope.loadListData(): SeqService.ListData {
    // Any exception from the joined read, not only a tags failure, sends control to the reissue
    // that drops the sequence_tags join.
    val seqRows = try {
        J(
            Db.from("sequences")
                .select(
                    "*, " +
                            "sequence_steps(id, step_type), " +
                            "sequence_enrollments(id, status, contact_id), " +
                            "sequence_tags(tag_id, tags(*))",
                )
                .neq("status", "archived")
                .eq("kind", "contact_outreach")
                .order("updated_at", ascending = false)
                .execute()
                .json,
        ).array
    } catch (_: Exception) {
        // The read with the tags join failed: retry without it so the list still loads.
        J(
            Db.from("sequences")
                .select("*, sequence_steps(id, step_type), sequence_enrollments(id, status, contact_id)")
                .neq("status", "archived")
                .eq("kind", "contact_outreach")
                .order("updated_at", ascending = false)
                .execute()
                .json,
        ).array
    }

    // members + tags read concurrently.
    val membersD = async { membersReq() }
    // membersD is awaited before the items are built, because owners are resolved from it; tagsD
    // is awaited last.
    val tagsD = async { tagsReq() }

    // ---- Perf-observability folds (client-side) --------
    val stepToSeq = HashMap<String, String>() // step_id -> sequence_id
    // Steps whose type is in SeqService.contactTypes, so their executions count toward contacted.
    val contactSteps = HashSet<String>()
    val emailSteps = HashSet<String>()
    // Every step except condition and delay; only these ids are sent to the executions read.
    val realSteps = ArrayList<String>()
    val enrIdToContact = HashMap<String, String>() // enrollment_id -> contact_id

    for (seq in seqRows) {
        val seqId =
            seq["id"].text ?: continue
        for (step in seq["sequence_steps"].array) {
            val sid =
                step["id"].text ?: continue
            stepToSeq[sid] = seqId
            // A missing step_type becomes "", which is in neither type set and is neither
            // condition nor delay, so the step still lands in realSteps.
            val type = step["step_type"].text ?: ""
            if (type in SeqService.contactTypes) contactSteps.add(sid)
            if (type in SeqService.emailTypes) emailSteps.add(sid)
            if (type != "condition" && type != "delay") realSteps.add(sid)
        }
        for (enr in seq["sequence_enrollments"].array) {
            val enrId =
                enr["id"].text ?: continue
            // An enrollment without a contact_id maps to its own id, so it still counts once as a
            // recipient.
            enrIdToContact[enrId] =
                enr["contact_id"].text ?: enrId
        }
    }

    // Distinct recipients (contact ids, else enrollment ids) per outcome of one sequence.
    val perfBySeq = HashMap<String, SeqListStats>()
    // With no counted steps the executions read is skipped, and every performance count ends up 0.
    if (realSteps.isNotEmpty()) {
        // A failed executions read yields no rows, so the list still loads, with zero performance
        // counts.
        val execRows =
            runCatching { SeqService.executions(realSteps) }.getOrElse { emptyList() }
        for (exec in execRows) {
            val sid =
                exec["step_id"].text ?: continue
            // Executions whose step isn't in the loaded sequences are dropped.
            val seqId = stepToSeq[sid] ?: continue
            val rawEnr =
                exec["enrollment_id"].text ?: continue
            // Two enrollments of one contact in one sequence both map to that contact id, so two
            // emailed executions add one entry to emailed.
            val enr = enrIdToContact[rawEnr] ?: rawEnr
            val r = exec["result"]
            // Stats exist only for sequences with at least one kept execution; the others read a
            // null perf and show 0.
            val stats = perfBySeq.getOrPut(seqId) { SeqListStats() }
            // A send_email step is in both type sets, so one execution adds its recipient to both
            // contacted and emailed.
            if (sid in contactSteps) stats.contacted.add(enr)
            if (sid in emailSteps) stats.emailed.add(enr)
            if (r["email_opened"].bool) stats.opens.add(enr)
            // A missing or non-numeric link_clicks counts as 0, so no click is recorded.
            if ((r["link_clicks"].double ?: 0.0) > 0.0) {
                stats.clicks.add(enr)
            }
            if (r["replied"].bool) stats.replies.add(enr)
            if (r["meeting_booked"].bool) stats.meetings.add(enr)
        }
    }

    val members = membersD.await()
    // If two members share an id, associateBy keeps the last one.
    val memById = members.associateBy { it.id }

    val items =
        seqRows.map { seq ->
            val enrolls = seq["sequence_enrollments"].array
            // A sequence without an id gets "", which never matches perfBySeq because such rows
            // were skipped in the fold.
            val id = seq["id"].text.orEmpty()
            val perf = perfBySeq[id]
            val ownerId = seq["owner_id"].text
            // An owner_id with no matching member leaves owner null but keeps ownerId.
            val owner = ownerId?.let { memById[it] }
            SeqListItem(
                id = id,
                name = seq["name"].string ?: "Untitled",
                description = seq["description"].text,
                status = seq["status"].text ?: "draft",
                ownerId = ownerId,
                owner =
                    owner?.let {
                        SeqOwner(fullName = it.fullName, avatarUrl = it.avatarUrl, email = it.email)
                    },
                iconUrl = seq["icon_url"].text,
                iconKey = seq["icon_key"].text,
                iconColor = seq["icon_color"].text,
                tags =
                    seq["sequence_tags"].array
                        .mapNotNull { SeqTag.of(it["tags"]) },
                stepCount = seq["sequence_steps"].array.size,
                enrolledCount = enrolls.size,
                activeCount = enrolls.count { it["status"].text == "active" },
                completedCount = enrolls.count { it["status"].text == "completed" },
                contactedCount = perf?.contacted?.size ?: 0,
                emailedCount = perf?.emailed?.size ?: 0,
                openCount = perf?.opens?.size ?: 0,
                clickCount = perf?.clicks?.size ?: 0,
                replyCount = perf?.replies?.size ?: 0,
                meetingCount = perf?.meetings?.size ?: 0,
            )
        }
    val tags = tagsD.await()
    return SeqService.ListData(sequences = items, tags = tags, members = members)
}
