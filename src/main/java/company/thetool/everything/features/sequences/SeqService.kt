package company.thetool.everything.features.sequences

import android.net.Uri
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import company.thetool.everything.features.automation.plain
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Sequences data access: reads go through Db queries, most mutations
 * through the /api/sequences routes.
 */
object SeqService {

    /** List screen payload: sequences, tags and workspace members. */
    data class ListData(val sequences: List<SeqListItem>, val tags: List<SeqTag>, val members: List<SeqMember>)

    /** Detail screen payload. */
    data class Detail(
        val sequence: SeqSequence?,
        val steps: List<SeqStep>,
        val enrollments: List<SeqEnrollment>,
        val workspaceUnsubscribe: J?,
    )

    suspend fun listData(): ListData = coroutineScope {
        // Sequences, tag links, tags and members load in parallel.
        val rows = async {
            J(Db.from("sequences").select("*").order("created_at", ascending = false).execute().json).array
        }
        val links = async {
            J(Db.from("sequence_tags").select("sequence_id, tag_id").execute().json).array
        }
        val tagRows = async {
            J(Db.from("tags").select("id, name, color").order("name").execute().json).array
                .mapNotNull { SeqTag.of(it) }
        }
        /**
         * members() never throws, so a member failure cannot fail the whole list load.
         */
        val memberRows = async { members() }
        val tags = tagRows.await()
        val members = memberRows.await()
        val membersById = members.associateBy { it.id }
        val linkList = links.await()
        /**
         * Sequence order from the query (newest created_at first) is kept.
         */
        val sequences = rows.await().map { row ->
            val linkedTags = linkList
                .filter { it["sequence_id"].text == row["id"].text }
                .mapNotNull { link -> tags.firstOrNull { it.id == link["tag_id"].text } }
            // The creator is null when created_by is absent or not a loaded member, which includes
            // every row when the member fetch failed.
            val seq = SeqSequence.of(row)
            val creator = row["created_by"].text?.let { membersById[it] }
            SeqListItem(
                id = seq.id, name = seq.name, description = seq.description, status = seq.status,
                ownerId = seq.ownerId, owner = creator?.let { SeqOwner(it.fullName, it.avatarUrl, it.email) },
                iconUrl = seq.iconUrl, iconKey = seq.iconKey, iconColor = seq.iconColor,
                tags = linkedTags,
                stepCount = 0, enrolledCount = 0, activeCount = 0, completedCount = 0,
            )
        }
        ListData(sequences, tags, members)
    }

    /** Completed execution rows for the given steps, 150 step ids per
     *  query and 1000 rows per page. */
    internal suspend fun executions(ids: List<String>): List<J> {
        val out = mutableListOf<J>()
        // Each query filters on at most 150 step ids; an empty id list runs no query and returns
        // an empty list.
        for (chunk in ids.chunked(150)) {
            // The range bounds are inclusive, so from..from + 999 is one 1000-row page: 0..999,
            // then 1000..1999.
            var from = 0
            while (true) {
                // Ordering by id keeps the page boundaries stable, so no row is skipped or read
                // twice across pages.
                val page = J(
                    Db.from("sequence_step_executions")
                        .select("step_id, enrollment_id, result")
                        .eq("status", "completed")
                        .`in`("step_id", chunk)
                        .order("id")
                        .range(from, from + 999)
                        .execute().json
                ).array
                out.addAll(page)
                // A short page means the chunk is exhausted. A chunk of exactly 1000 rows costs
                // one more query that returns an empty page.
                if (page.size < 1000) break
                from += 1000
            }
        }
        return out
    }

    /**
     * Workspace members with their profiles. A failed fetch yields an empty
     * list, and a member whose profile didn't resolve keeps an id-only entry.
     */
    suspend fun members(): List<SeqMember> {
        // Without a workspace no query runs and the list is empty.
        val ws = AppSession.workspaceId ?: return emptyList()
        return runCatching {
            J(
                Db.from("workspace_members")
                    .select("user_id, profiles!workspace_members_user_id_profiles_fkey(id, full_name, email, avatar_url)")
                    .eq("workspace_id", ws)
                    .execute().json
            ).array.mapNotNull { row ->
                SeqMember.of(row["profiles"]) ?: row["user_id"].text?.let { SeqMember(id = it) }
            }
        }.getOrDefault(emptyList())
    }

    /** Single sequence; single() so a missing row throws. */
    suspend fun sequence(id: String): SeqSequence = SeqSequence.of(
        J(Db.from("sequences").select("*").eq("id", id).single().execute().json)
    )

    suspend fun steps(id: String): List<SeqStep> = J(
        Db.from("sequence_steps")
            .select("*").eq("sequence_id", id).order("position")
            .execute().json
    ).array.map(SeqStep::of)

    suspend fun detail(id: String): Detail = coroutineScope {
        val seq = async { sequence(id) }
        val st = async { steps(id) }
        // Enrollments come from the enrollments route.
        val en = async {
            val json = Api.getJson(
                "/api/sequences/$id/enrollments?status=all&page_size=200&hide_suppressed=false"
            )
            J(json)["enrollments"].array.map(SeqEnrollment::of)
        }
        // workspaceUnsubscribe is always null from this method.
        Detail(seq.await(), st.await(), en.await(), null)
    }

    /** PATCH a sequence via its API route. */
    suspend fun patch(id: String, body: Map<String, Any?>) { Api.patchJson("/api/sequences/$id", body) }

    suspend fun create(name: String, description: String, kind: String? = null): String {
        val body = mutableMapOf<String, Any?>("name" to name, "description" to description)
        kind?.let { body["kind"] = it }
        // An empty string means the response carried no id.
        return J(Api.postJson("/api/sequences", body))["id"].text.orEmpty()
    }

    /**
     * An empty string means the response carried no id.
     */
    suspend fun clone(id: String): String =
        J(Api.postJson("/api/sequences/$id/clone"))["id"].text.orEmpty()

    suspend fun delete(id: String) { Api.deleteJson("/api/sequences/$id") }

    /** Direct tag link writes; failures propagate to the caller. */
    suspend fun addTag(sequenceId: String, tagId: String) {
        // Failures propagate to the caller; no error is caught here.
        Db.from("sequence_tags")
            .insert(mapOf("sequence_id" to sequenceId, "tag_id" to tagId), false)
            .execute()
    }

    suspend fun removeTag(sequenceId: String, tagId: String) {
        Db.from("sequence_tags").delete()
            .eq("sequence_id", sequenceId).eq("tag_id", tagId).execute()
    }

    // MARK: - Tag creation

    /** Colours new tags are picked from. */
    private val tagColors = listOf(
        "#6366f1", "#3b82f6", "#11A389", "#D7782C",
        "#C62F4C", "#8b5cf6", "#ec4899", "#06b6d4",
    )

    /**
     * Returns the same palette that createTag picks from.
     */
    fun getTagColors(): List<String> = tagColors

    /** Create a tag owned by the signed-in user with a random colour from
     *  [tagColors]. `.single()` so a failed insert throws. */
    @Throws(Api.Failure::class)
    suspend fun createTag(name: String): SeqTag {
        // A missing user fails as a 401 before anything is inserted.
        val userId = AppSession.userId ?: throw Api.Failure(401, "Signed out")
        val json = Db.from("tags")
            .insert(mapOf("owner_id" to userId, "name" to name, "color" to tagColors.random()))
            .single()
            .execute().json
        // A returned row that SeqTag.of rejects is reported with code 0.
        return SeqTag.of(J(json)) ?: throw Api.Failure(0, "Failed to create tag")
    }

    /** One enrollment action, PATCHed through the enrollment route. */
    suspend fun enrollmentAction(
        seqId: String,
        enrollmentId: String,
        body: Map<String, Any?>,
    ): J = J(
        Api.patchJson("/api/sequences/$seqId/enroll/$enrollmentId", body)
    )

    /** Removes an enrollment; [optedOut] marks the contact as opted out. */
    suspend fun unenroll(seqId: String, enrollmentId: String, optedOut: Boolean) {
        // The whole if expression is the right operand of +, so the query string is appended only
        // when optedOut is true.
        Api.deleteJson(
            "/api/sequences/$seqId/enroll/$enrollmentId" +
                if (optedOut) "?opted_out=true" else ""
        )
    }

    /** Batch action on enrollments. Returns the affected count, or the
     *  number of ids when the route doesn't report one. */
    suspend fun bulk(seqId: String, ids: List<String>, action: String): Int =
        J(
            Api.postJson(
                "/api/sequences/$seqId/enrollments/bulk",
                mapOf("enrollment_ids" to ids, "action" to action),
            )
        )["affected"].double?.toInt() ?: ids.size

    /** Moves enrollments to [stepId]. Returns the moved count, or the
     *  number of ids when the route doesn't report one. */
    suspend fun move(seqId: String, ids: List<String>, stepId: String): Int =
        J(
            Api.postJson(
                "/api/sequences/$seqId/move-step",
                mapOf("enrollment_ids" to ids, "step_id" to stepId),
            )
        )["moved"].double?.toInt() ?: ids.size

    /**
     * A null or empty ids list sends an empty body. Otherwise the listed ids go with
     * include_unconfirmed set to true.
     */
    suspend fun retryFailed(seqId: String, ids: List<String>?): J {
        val body = if (ids.isNullOrEmpty()) mapOf() else mapOf(
            "enrollment_ids" to ids, "include_unconfirmed" to true,
        )
        return J(Api.postJson("/api/sequences/$seqId/retry-failed", body))
    }

    /** Enrolls contacts, with optional template overrides. */
    suspend fun enroll(
        seqId: String,
        contactIds: List<String>,
        overrides: Map<String, Map<String, String>>,
    ): J {
        val body = mutableMapOf<String, Any?>("contact_ids" to contactIds)
        // template_overrides is only sent when there is at least one override.
        if (overrides.isNotEmpty()) body["template_overrides"] = overrides
        return J(Api.postJson("/api/sequences/$seqId/enroll", body))
    }

    /** Contacts for the enroll picker; rows without an id are skipped. */
    suspend fun pickContacts(): List<SeqPickContact> {
        val json = Api.getJson("/api/sequences/contacts-search")
        return J(json).array.mapNotNull {
            val id = it["id"].text ?: return@mapNotNull null
            SeqPickContact(
                id = id,
                name = it["name"].text,
                email = it["email"].text,
                imageUrl = it["image_url"].text,
                jobTitle = it["job_title"].text,
                company = it["company"].text,
            )
        }
    }

    /** Sequence steps via the steps route. */
    suspend fun rootSteps(seqId: String): List<SeqStep> =
        J(Api.getJson("/api/sequences/$seqId/steps"))
            .array.map { SeqStep.of(it) }

    /** PUT the full step list of a sequence, optionally with the base step
     *  state; returns the saved steps. */
    suspend fun saveSteps(
        seqId: String,
        stepStates: List<Map<String, Any?>>,
        base: Map<String, Any?>?,
    ): List<SeqStep> {
        val body = mutableMapOf<String, Any?>("steps" to stepStates)
        // base_step_state is only sent when base is non-null.
        base?.let { body["base_step_state"] = it }
        return J(Api.putJson("/api/sequences/$seqId/steps", body))
            .array.map { SeqStep.of(it) }
    }

    /** Sender groups and mailboxes from the sender-groups route. */
    suspend fun senderOptions(): SeqSenderOptions {
        val json = J(Api.getJson("/api/sender-groups"))
        val groups = json["groups"].array.mapNotNull {
            // Groups without an id are skipped; a missing name becomes an empty string.
            val id = it["id"].text ?: return@mapNotNull null
            SeqSenderGroup(id, it["name"].text.orEmpty(), it["members"].array)
        }
        val mailboxes = json["mailboxes"].array.mapNotNull {
            // Mailboxes without an account_id are skipped.
            val account = it["account_id"].text ?: return@mapNotNull null
            SeqMailbox(
                provider = it["provider"].text.orEmpty(),
                accountId = account,
                email = it["email"].text.orEmpty(),
                ownerName = it["owner_name"].text,
            )
        }
        return SeqSenderOptions(groups, mailboxes)
    }

    /** Send-as aliases of one mailbox account. */
    suspend fun sendAsAliases(accountId: String): List<SeqSendAsAlias> {
        // The account id is percent-encoded so reserved characters cannot break the query string.
        val encoded = Uri.encode(accountId)
        val json = J(Api.getJson("/api/sender-groups/send-as?account_id=$encoded"))
        return json["aliases"].array.mapNotNull {
            // Aliases without an email are skipped.
            val email = it["email"].text ?: return@mapNotNull null
            SeqSendAsAlias(email, it["name"].text, it["is_primary"].bool)
        }
    }

    /** LinkedIn automation settings (GET and PUT) and the action queue. */
    suspend fun linkedInSettings(): SeqLinkedInSettings =
        SeqLinkedInSettings.of(J(Api.getJson("/api/linkedin/automation/settings")))

    suspend fun updateLinkedInSettings(body: Map<String, Any?>): SeqLinkedInSettings =
        SeqLinkedInSettings.of(J(Api.putJson("/api/linkedin/automation/settings", body)))

    internal suspend fun linkedInQueue(): List<SeqQueueAction> {
        val json = J(Api.getJson("/api/linkedin/automation/queue"))
        return json["actions"].array.mapNotNull {
            // Queue actions without an id are skipped.
            val id = it["id"].text ?: return@mapNotNull null
            SeqQueueAction(
                id = id,
                actionType = it["action_type"].text,
                status = it["status"].text,
                scheduledAfter = it["scheduled_after"].text,
                contact = SeqContactRef.of(it["contact"]),
            )
        }
    }

    /** Per-step metrics of a sequence, as raw JSON. */
    suspend fun metrics(seqId: String): J =
        J(Api.getJson("/api/sequences/$seqId/metrics"))

    /** Open (not-started) tasks. */
    suspend fun openTasks(): List<J> =
        J(Api.getJson("/api/tasks?status=not_started")).array

    /** Contact custom fields without the `hidden` ones; empty on failure. */
    suspend fun contactCustomFields(): List<J> = runCatching {
        // Fields whose hidden flag is true are dropped.
        J(Api.getJson("/api/custom-fields?entity_type=contact"))
            .array.filter { !it["hidden"].bool }
    }.getOrDefault(emptyList())

    /** Record statuses; empty on failure. */
    suspend fun recordStatuses(): List<J> = runCatching {
        J(Api.getJson("/api/record-statuses")).array
    }.getOrDefault(emptyList())

    // MARK: - Builder helpers

    /** Step row payload at [position], with config as plain values. */
    fun stepPayload(s: SeqStep, position: Int): Map<String, Any?> = mapOf(
        "id" to s.id,
        "step_type" to s.stepType,
        "position" to position,
        "delay_minutes" to s.delayMinutes,
        "execution_mode" to s.executionMode,
        "config" to plain(s.config as JsonObject),
        "parent_step_id" to s.parentStepId,
        "branch_key" to s.branchKey,
        "node_x" to s.nodeX,
        "node_y" to s.nodeY,
    )

    /**
     * Step types that reach a contact. emailTypes is a subset of this set.
     */
    internal val contactTypes = setOf(
        "send_email", "manual_email", "linkedin_connect", "linkedin_message",
        "linkedin_inmail", "send_whatsapp", "manual_whatsapp", "call",
    )
    internal val emailTypes = setOf("send_email", "manual_email")
}
