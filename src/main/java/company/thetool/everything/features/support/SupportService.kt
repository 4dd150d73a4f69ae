/*
 * Gathers the support screens' reads and writes for tickets, comments, custom fields, assets,
 * customers, partners and status lists into one stateless object. Most calls hit an API route
 * through SettingsHTTP, pick one named key out of the JSON reply and usually map each element with
 * a from factory. A few calls instead run Db table queries or an RPC through SettingsDB. Ids and
 * query values pass through enc before entering a URL. The customer and custom-field loads start
 * several reads at once inside coroutineScope, and large table reads are paged in blocks of 1000
 * by all and chunked.
 */
package company.thetool.everything.features.support

import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsDB
import company.thetool.everything.features.settings.SettingsHTTP
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Support services. Direct table reads go through [SettingsDB]; API routes go
 * through [SettingsHTTP].
 */
object SupportService {

    /**
     * PostgREST-style select used by ticket(): every ticket column plus the linked contact,
     * company and category rows embedded under the aliases requester, company and category.
     */
    const val TICKET_SELECT =
        "*, requester:contacts(id, name, image_url, email), company:companies(id, name, logo_url, domain), category:ticket_categories(id, name, color, sla_hours)"

    /**
     * Form-style encoding, so a space becomes "+" and "&" becomes "%26". It is applied both to
     * query values and to ids placed in path segments.
     */
    internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Runs a query and returns the reply's elements as a list.
     */
    internal suspend fun rows(q: Db.Query): List<SJ> = SettingsDB.json(q).array

    // ── Tickets queue / tabs ─────────────────────────────────────────────────

    /** One page of tickets via the API, with the total count. */
    suspend fun tickets(limit: Int): Pair<List<TicketRecord>, Int> {
        // Always requests the first page; the caller picks only the page size.
        val r = SettingsHTTP.get("/api/tickets?page=0&limit=$limit")
        val list = r["tickets"].array.map { TicketRecord.from(it) }
        // Uses the list size as the total when the reply has no integer total, e.g. 20 tickets and
        // no total gives (list, 20).
        return list to (r["total"].int ?: list.size)
    }

    // ── Workspace references (stages / categories / SLA / members) ──────────

    suspend fun stages(): List<TicketStage> =
        SettingsHTTP.get("/api/ticket-stages")["stages"].array
            .map { TicketStage.from(it) }.sortedWith(SupportServiceStagesComparator())

    suspend fun categories(): List<TicketCategory> =
        SettingsHTTP.get("/api/ticket-categories")["categories"].array.map { TicketCategory.from(it) }

    suspend fun slaStatuses(): List<TicketSlaStatus> =
        SettingsHTTP.get("/api/ticket-sla-statuses")["statuses"].array.map { TicketSlaStatus.from(it) }

    /**
     * Members whose JSON SupportMember.from rejects with null are dropped rather than failing the
     * list.
     */
    suspend fun members(): List<SupportMember> =
        SettingsHTTP.get("/api/workspace/members")["members"].array
            .mapNotNull { SupportMember.from(it) }

    // ── Ticket writes ────────────────────────────────────────────────────────

    /** PATCH a ticket via `/api/tickets`; returns the server's updated ticket. */
    suspend fun patchTicket(id: String, fields: Map<String, Any?>): TicketRecord? {
        // The id is added last, so it overrides any "id" key already in fields.
        val body = fields + ("id" to id)
        val o = SettingsHTTP.patch("/api/tickets", body)["ticket"]
        // Returns null when the reply's ticket value is not a JSON object, so callers must handle
        // a missing result.
        return o.takeIf { it.isObject }?.let { TicketRecord.from(it) }
    }

    suspend fun deleteTicket(id: String) {
        SettingsHTTP.delete("/api/tickets?id=${enc(id)}")
    }

    suspend fun createTicket(body: Map<String, Any?>): TicketRecord? {
        val o = SettingsHTTP.post("/api/tickets", body)["ticket"]
        return o.takeIf { it.isObject }?.let { TicketRecord.from(it) }
    }

    /** Full ticket row (embedding requester / company / category) by id. */
    suspend fun ticket(id: String): TicketRecord {
        // Reads the table directly rather than through the API so the embedded requester, company
        // and category come back in one row.
        val q = Db.from("support_tickets").select(TICKET_SELECT).eq("id", id).single()
        return TicketRecord.from(SettingsDB.json(q))
    }

    /** Audit trail via `/api/audit`; empty when the request yields nothing. */
    suspend fun audit(entityType: String, id: String): List<AuditEntry> {
        // tryGet may yield null, and a missing logs key also falls through to an empty list.
        val o = SettingsHTTP.tryGet("/api/audit?entityType=${enc(entityType)}&entityId=${enc(id)}")
        return o?.get("logs")?.array?.map { AuditEntry.from(it) } ?: emptyList()
    }

    // ── Comments ─────────────────────────────────────────────────────────────

    suspend fun comments(entityType: String, id: String): List<SupportComment> {
        val r = SettingsHTTP.get("/api/comments?entity_type=${enc(entityType)}&entity_id=${enc(id)}")
        // Authors are indexed by id; if an id repeats, the later author wins.
        val authors = r["authors"].array.associateBy { it["id"].str }
        return r["comments"].array.mapNotNull { c ->
            val cid = c["id"].text ?: return@mapNotNull null
            val ownerId = c["owner_id"].str
            // Null when the owner is not among the returned authors, which leaves both author
            // fields null.
            val author = authors[ownerId]
            SupportComment(
                id = cid,
                ownerId = ownerId,
                parentCommentId = c["parent_comment_id"].text,
                body = c["body"].str,
                resolvedAt = c["resolved_at"].text,
                createdAt = c["created_at"].text,
                authorName = author?.let { it["full_name"].text ?: it["email"].text },
                authorAvatarUrl = author?.get("avatar_url")?.text,
            )
        }
    }

    /**
     * Mentions are always sent as an empty list; the request's reply is ignored.
     */
    suspend fun addComment(entityType: String, id: String, body: String) {
        SettingsHTTP.post(
            "/api/comments",
            mapOf("entity_type" to entityType, "entity_id" to id, "body" to body, "mentions" to emptyList<String>()),
        )
    }

    // ── Conversations linked to the requester ────────────────────────────────

    suspend fun conversations(contactId: String?, companyId: String?): List<SupportConversation> {
        // The contact takes precedence: if both ids are given, only contact_id is sent. With
        // neither, no request is made.
        val qs = when {
            contactId != null -> "&contact_id=${enc(contactId)}"
            companyId != null -> "&company_id=${enc(companyId)}"
            else -> return emptyList()
        }
        // Capped at 50 conversations with no paging.
        val r = SettingsHTTP.get("/api/inbox/entity-conversations?limit=50$qs")
        return r["conversations"].array.map { SupportConversation.from(it) }
    }

    // ── Custom fields ────────────────────────────────────────────────────────

    /** Definitions are read directly, values come from `get_record_custom_fields` RPC. */
    suspend fun customFields(
        entityType: String,
        id: String,
    ): Pair<List<SJ>, Map<String, SJ>> = coroutineScope {
        // Definitions come back in display_order; values are keyed by field_id, so a definition
        // without a saved value has no map entry.
        val defsQ = Db.from("custom_field_definitions").select("*")
            .eq("entity_type", entityType).order("display_order")
        val valsQ = Db.rpc(
            "get_record_custom_fields",
            mapOf("p_entity_type" to entityType, "p_entity_id" to id),
        )
        // Both reads run concurrently; if either throws, the scope cancels the other and the
        // exception propagates.
        val defs = async { rows(defsQ) }
        val vals = async { SettingsDB.json(valsQ).array }
        // When the RPC returns the same field_id twice, the later value overwrites the earlier.
        val values = vals.await().associate { it["field_id"].str to it["value"] }
        defs.await() to values
    }

    suspend fun saveCustomField(fieldId: String, entityId: String, value: Any?) {
        SettingsHTTP.post(
            "/api/custom-fields/values",
            mapOf("field_id" to fieldId, "entity_id" to entityId, "value" to value),
        )
    }

    // ── Attached assets ──────────────────────────────────────────────────────

    suspend fun assets(entityType: String, id: String): List<SJ> =
        SettingsHTTP.get("/api/entity-assets?entity_type=${enc(entityType)}&entity_id=${enc(id)}")["assets"].array

    suspend fun addAsset(body: Map<String, Any?>) {
        SettingsHTTP.post("/api/entity-assets", body)
    }

    suspend fun deleteAsset(id: String) {
        SettingsHTTP.delete("/api/entity-assets/${enc(id)}")
    }

    // ── Requester search ─────────────────────────────────────────────────────

    suspend fun searchContacts(q: String): List<SupportPick> {
        var req = Db.from("contacts").select("id, name, image_url")
        // Queries under two characters apply no filter and return the first 15 contacts by name;
        // longer ones match the name case-insensitively anywhere.
        if (q.length >= 2) req = req.ilike("name", "%$q%")
        // Any failure of the read yields an empty result instead of an error.
        val rows = runCatching { rows(req.order("name").limit(15)) }.getOrDefault(emptyList())
        return rows.map { SupportPick(it["id"].str, it["name"].str, it["image_url"].text) }
    }

    suspend fun searchCompanies(q: String): List<SupportPick> {
        var req = Db.from("companies").select("id, name, domain, logo_url")
        if (q.length >= 2) req = req.ilike("name", "%$q%")
        val rows = runCatching { rows(req.order("name").limit(15)) }.getOrDefault(emptyList())
        // Companies carry no image, so the third argument is null and the domain and logo fill the
        // later slots.
        return rows.map {
            SupportPick(it["id"].str, it["name"].str, null, it["domain"].text, it["logo_url"].text)
        }
    }

    /** The workspace currency code (`workspaces.default_currency`), upper-cased, fallback `USD`. */
    suspend fun workspaceCurrency(): String {
        // Prefers the session's workspace and otherwise looks it up through the signed-in user's
        // profile. No user, a failed lookup or an empty workspace_id returns "USD" without reading
        // workspaces.
        val wid = AppSession.workspaceId ?: Auth.userId?.let { uid ->
            runCatching {
                SettingsDB.json(
                    Db.from("profiles").select("workspace_id").eq("id", uid).single(),
                )["workspace_id"].text
            }.getOrNull()
        } ?: return "USD"
        // A failed workspace read also falls back to USD.
        val ws = runCatching {
            SettingsDB.json(
                Db.from("workspaces").select("default_currency").eq("id", wid).single(),
            )
        }.getOrNull()
        // Locale.ROOT keeps the casing independent of the device language, so "eur" always becomes
        // "EUR".
        return (ws?.get("default_currency")?.text ?: "USD").uppercase(Locale.ROOT)
    }

    // ── Customers (cross-table reads) ────────────────────────────────────────

    /** Reads every page of 1000 rows until a short page comes back. */
    internal suspend fun all(page: (Int, Int) -> Db.Query): List<SJ> {
        val out = mutableListOf<SJ>()
        // Ranges are inclusive: 0..999, then 1000..1999, and so on.
        val size = 1_000
        var from = 0
        while (true) {
            val batch = rows(page(from, from + size - 1))
            out += batch
            // With 2500 rows the pages hold 1000, 1000 and 500, stopping after the third. Exactly
            // 1000 rows costs one extra request that returns nothing.
            if (batch.size < size) break
            from += size
        }
        return out
    }

    /** Runs [all] for each chunk of 150 ids and concatenates the rows. */
    internal suspend fun chunked(ids: List<String>, page: (List<String>, Int, Int) -> Db.Query): List<SJ> {
        val out = mutableListOf<SJ>()
        // Each chunk is paged separately; 320 ids run three rounds of all, for 150, 150 and 20
        // ids.
        for (c in ids.chunked(150)) out += all { lo, hi -> page(c, lo, hi) }
        return out
    }

    /** Host part of a URL or bare domain, or null when it can't be parsed. */
    internal fun host(url: String): String? =
        runCatching { URI(if (!url.startsWith("http://") && !url.startsWith("https://")) "https://$url" else url).host }.getOrNull()

    /**
     * The four reads start together. The id list waits only on these, and companyRows runs while
     * the contract counts load.
     */
    suspend fun customerList(): CustomerListData = coroutineScope {
        val flagged = async { flaggedCompanyRows() }
        val subs = async { subscriptionRows() }
        val pays = async { paymentRows() }
        val invs = async { invoiceRows() }
        // The customers: companies flagged as such and those with Stripe rows; their contracts are
        // the documents linked to them.
        val billed = (subs.await() + pays.await() + invs.await()).mapNotNull { it["company_id"].text }
        // distinct keeps one entry per company, with flagged companies first, even when a company
        // is both flagged and billed.
        val ids = (flagged.await().map { it["id"].str } + billed).distinct()
        // Counts linked document rows per company; e.g. three rows for one company give it 3,
        // while a company with none gets no entry.
        val contracts = async { documentCompanyRows(ids).groupingBy { it["company_id"].str }.eachCount() }
        customerListData(companyRows(ids), subs.await(), pays.await(), invs.await(), contracts.await())
    }

    /** One customer's detail: see [loadCustomerDetail]. */
    suspend fun customerDetail(id: String): CustomerDetailData = coroutineScope { loadCustomerDetail(id) }

    /**
     * updated_at is stamped with the device clock as an ISO-8601 UTC string.
     */
    suspend fun renameCompany(id: String, name: String) {
        SettingsDB.update(
            "companies",
            mapOf("name" to name, "updated_at" to Instant.now().toString()),
            id = id,
        )
    }

    /**
     * Runs on the IO dispatcher and returns the raw bytes of the response.
     */
    suspend fun invoicePdf(id: String): ByteArray = withContext(Dispatchers.IO) {
        SettingsHTTP.bytes("/api/invoices/${enc(id)}/pdf")
    }

    // ── Partners ─────────────────────────────────────────────────────────────

    suspend fun partners(): PartnersData =
        PartnersData.from(SettingsHTTP.get("/api/partners"))

    suspend fun partner(id: String): PartnerProfileData =
        PartnerProfileData.from(SettingsHTTP.get("/api/partners/${enc(id)}"))

    suspend fun setPartner(companyId: String? = null, contactId: String? = null, isPartner: Boolean = true, createLink: Boolean = false) {
        // isPartner is always sent; the ids are sent only when given, so neither one is required
        // here.
        val body = buildMap<String, Any> {
            put("isPartner", isPartner)
            // Asks the API for the partner's referral link as well.
            if (createLink) put("createLink", true)
            if (companyId != null) put("companyId", companyId)
            if (contactId != null) put("contactId", contactId)
        }
        SettingsHTTP.post("/api/partners", body)
    }

    /** Saves a trimmed partner term on the company; a blank value is stored as null. */
    suspend fun savePartnerTerm(companyId: String, field: String, value: String) {
        // A whitespace-only value trims to "" and is stored as null, clearing the field.
        val v = value.trim()
        SettingsDB.update(
            "companies",
            mapOf(field to v.ifEmpty { null }, "updated_at" to Instant.now().toString()),
            id = companyId,
        )
    }

    /** Assigns the company to [partnerId]; null removes the assignment. */
    suspend fun assignAccount(companyId: String, partnerId: String?) {
        SettingsDB.update(
            "companies",
            mapOf("assigned_partner_id" to partnerId, "updated_at" to Instant.now().toString()),
            id = companyId,
        )
    }

    /**
     * The code is sent as given, with no trimming.
     */
    suspend fun saveRefCode(partnerId: String, code: String) {
        SettingsHTTP.patch("/api/partners/${enc(partnerId)}/ref-code", mapOf("code" to code))
    }

    // ── Status lists (bare array or wrapped object) ──────────────────────────

    suspend fun dealStages(): List<SupportStatus> {
        // A null reply gives an empty list. The body may be a bare array or an object whose stages
        // key holds the array.
        val r = SettingsHTTP.tryGet("/api/deal-stages") ?: return emptyList()
        return (if (r.isArray) r else r["stages"]).array.map { SupportStatus.from(it) }
    }

    suspend fun recordStatuses(): List<SupportStatus> {
        val r = SettingsHTTP.tryGet("/api/record-statuses") ?: return emptyList()
        return (if (r.isArray) r else r["statuses"]).array.map { SupportStatus.from(it) }
    }

}
