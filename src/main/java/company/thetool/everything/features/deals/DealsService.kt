package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService
import company.thetool.everything.features.records.asObjects
import company.thetool.everything.features.records.id
import company.thetool.everything.features.records.row
import company.thetool.everything.features.records.rows
import company.thetool.everything.features.records.text
import company.thetool.everything.features.records.with
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

object DealsService {
    /** Runs [block], returning null on any failure except cancellation. */
    internal suspend fun <T> safe(block: suspend () -> T?): T? =
        try {
            // Cancellation is rethrown so that a cancelled scope still stops; otherwise the catch
            // below would turn it into a null result.
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

    /** Loads the deals list data. */
    suspend fun listData(): DealsListData {
        val json = RecordsService.get("/api/deals/list-data") as? JsonObject
        // A missing or non-object response is parsed as an empty object.
        return DealsListData.of(json ?: JsonObject(emptyMap()))
    }

    /** Stages, optionally for one pipeline. */
    suspend fun stages(pipelineId: String?): List<DealStage> {
        // A null pipeline id loads the stages of all pipelines.
        val q = if (pipelineId == null) "" else "?pipelineId=$pipelineId"
        return RecordsService.get("/api/deal-stages$q").asObjects().map { DealStage.of(it) }
    }

    /** Updates a deal's fields, stamping `updated_at`, and returns the updated row. */
    suspend fun update(id: String, fields: Map<String, Any?>): DealRecord? =
        RecordsService.row(
            Db.from("deals")
                .update(fields + ("updated_at" to Instant.now().toString()), returnRow = true)
                .eq("id", id),
        )?.let { DealRecord.of(it) }

    /** Applies board moves, each `(deal id, stage id, board order)`, as concurrent updates. */
    suspend fun move(writes: List<Triple<String, String, Int>>) {
        // If one update fails, the scope cancels the rest and rethrows; updates that already
        // finished are not undone here.
        coroutineScope {
            writes.map { (id, stage, order) ->
                async {
                    Db.from("deals")
                        .update(mapOf("stage" to stage, "sort_order" to order), returnRow = false)
                        .eq("id", id)
                        .execute()
                }
            }.awaitAll()
        }
    }

    /** Delete a deal. */
    suspend fun delete(id: String) {
        Db.from("deals").delete().eq("id", id).execute()
    }

    /** Create a deal in a pipeline, owned by the current user; null when there is no user id. */
    suspend fun create(payload: Map<String, Any?>, pipelineId: String): DealRecord? {
        // Without a user id nothing is inserted.
        val user = RecordsService.userId ?: return null
        return RecordsService.row(
            Db.from("deals").insert(
                payload + mapOf("owner_id" to user, "pipeline_id" to pipelineId),
            ),
        )?.let { DealRecord.of(it) }
    }

    /** Sync generic deal-contact / deal-company links. */
    suspend fun syncLinks(dealId: String, contactIds: List<String>, companyIds: List<String>) {
        // Links are replaced, not merged: the old rows are deleted first, so a failed insert
        // leaves the deal with no contact links.
        Db.from("deal_contacts").delete().eq("deal_id", dealId).execute()
        // An empty list only clears the links, since inserting no rows is skipped.
        if (contactIds.isNotEmpty()) {
            Db.from("deal_contacts")
                .insert(contactIds.map { mapOf("deal_id" to dealId, "contact_id" to it) }, returnRow = false)
                .execute()
        }
        // Companies are replaced the same way as contacts, in a separate delete and insert.
        Db.from("deal_companies").delete().eq("deal_id", dealId).execute()
        if (companyIds.isNotEmpty()) {
            Db.from("deal_companies")
                .insert(companyIds.map { mapOf("deal_id" to dealId, "company_id" to it) }, returnRow = false)
                .execute()
        }
    }

    /** Link a single contact. */
    suspend fun linkContact(dealId: String, contactId: String) {
        Db.from("deal_contacts")
            .insert(mapOf("deal_id" to dealId, "contact_id" to contactId), returnRow = false)
            .execute()
    }

    /**
     * Link a single company.
     */
    suspend fun linkCompany(dealId: String, companyId: String) {
        Db.from("deal_companies")
            .insert(mapOf("deal_id" to dealId, "company_id" to companyId), returnRow = false)
            .execute()
    }

    /** Link a product line with its chosen price. */
    suspend fun linkProduct(dealId: String, p: DealProductOption) {
        // One row per product and chosen price.
        Db.from("deal_products").insert(
            mapOf(
                "deal_id" to dealId,
                "product_id" to p.productId,
                "price_id" to p.priceId,
            ),
            returnRow = false,
        ).execute()
    }

    /** Record options: `GET /api/records/options[?q=]`. */
    suspend fun options(query: String? = null): DealOptions =
        DealOptions.of(
            RecordsService.get(
                "/api/records/options" + if (query.isNullOrBlank()) "" else "?q=${RecordsService.enc(query)}",
            ) as? JsonObject ?: JsonObject(emptyMap()),
        )

    // region Detail

    /** One deal by id. */
    suspend fun deal(id: String): DealRecord =
        RecordsService.row(Db.from("deals").select("*").eq("id", id))?.let { DealRecord.of(it) }
            ?: error("This deal isn't here.")

    /** Enrich audit rows with actor name/avatar. */
    internal suspend fun withActors(logs: List<JsonObject>): List<JsonObject> {
        // Actor ids are deduplicated, so each profile is fetched once; with no actor ids the
        // profile query is skipped.
        val actorIds = logs.mapNotNull { it.text("actor_id") }.distinct()
        if (actorIds.isEmpty()) return logs
        // If the profile load fails, the logs come back without actor fields rather than failing.
        val actors = withActorsMap(actorIds).orEmpty().associateBy { it.id }
        return logs.map { log ->
            val a = log.text("actor_id")?.let(actors::get)
            // Logs whose actor has no profile row are returned unchanged.
            if (a == null) log else log.with("_actor_name" to a.text("full_name"), "_actor_avatar" to a.text("avatar_url"))
        }
    }

    // endregion
    // region Plan

    // endregion
    // region Sidebar

    /** Open task count: tasks whose status is neither complete nor skipped. */
    suspend fun openTasks(dealId: String): Int =
        // A task with no status counts as open.
        safe { openTasksFor(dealId) }.asObjects().count { it.text("status") != "complete" && it.text("status") != "skipped" }

    // endregion
    // region Activity — comments, audit, email

    /** Deal comments, with author name/avatar joined from the `authors` list. */
    suspend fun comments(dealId: String): List<JsonObject> {
        val json = RecordsService.get("/api/comments?entity_type=deal&entity_id=$dealId") as? JsonObject
            ?: return emptyList()
        val authors = rows(json, "authors").associateBy { it.id }
        return rows(json, "comments").map { c ->
            val a = authors[c.text("owner_id").orEmpty()]
            if (a == null) c else c.with(
                "_author_name" to (a.text("full_name") ?: a.text("email")),
                "_author_avatar" to a.text("avatar_url"),
            )
        }
    }

    /** Post a comment on a deal. */
    suspend fun addComment(dealId: String, body: String) {
        RecordsService.post(
            "/api/comments",
            mapOf("entity_type" to "deal", "entity_id" to dealId, "body" to body, "mentions" to emptyList<String>()),
        )
    }

    /** Audit log lines for a deal; empty when the load fails. */
    suspend fun audit(dealId: String): List<JsonObject> {
        // A failed request or a response that isn't an object gives an empty list.
        val json = safe { RecordsService.get("/api/audit?entity_type=deal&entity_id=$dealId") } as? JsonObject
        return json?.let { rows(it, "logs") } ?: emptyList()
    }

    /** Inbox conversations linked to this deal, newest first. */
    suspend fun conversations(dealId: String): List<JsonObject> {
        val json = RecordsService.get("/api/inbox/entity-conversations?deal_id=$dealId") as? JsonObject
            ?: return emptyList()
        // Rows without last_message_at sort last.
        return rows(json, "conversations").sortedWith(DealsServiceConversationsComparator)
    }

    /** Create a plan for this deal with default stages; returns the new plan's id. */
    suspend fun createPlan(dealId: String): String? {
        val json = RecordsService.post(
            "/api/plans",
            mapOf("deal_id" to dealId, "with_default_stages" to true),
        ) as? JsonObject
        // The new plan's id is read from the nested "plan" object; null when it is absent.
        return json?.let { row(it, "plan") }?.text("id")
    }

    /** Run (or catch up) a deal brief. */
    suspend fun runBrief(dealId: String, catchUp: Boolean, force: Boolean) {
        RecordsService.post(
            if (catchUp) "/api/catch-up/deal/$dealId" else "/api/briefs/deal/$dealId",
            mapOf("force" to force),
        )
    }

    // endregion
}
