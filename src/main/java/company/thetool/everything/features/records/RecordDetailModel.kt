/*
 * Holds the Compose state for one person or company detail screen, along with the suspend
 * operations that fill and change that state. load reads the record row, following merges when the
 * row is gone, and records a recent visit. It then fans out into loadPerson or loadCompany, which
 * run many queries concurrently inside coroutineScope and assign each result to its own observable
 * property. Edits go through save, saveMany, saveCustomField and the option editor overrides;
 * several of these apply the change locally first and restore the earlier value when the request
 * fails. Person edits trigger email and phone follow-ups. enrich, connect, findEmail and findPhone
 * each check a busy flag and return at once while an earlier call is still running.
 */
package company.thetool.everything.features.records

import company.thetool.everything.linkedin.LinkedInTunnelClient
import kotlinx.serialization.json.JsonElement
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.data.WorkspaceBus
import company.thetool.everything.features.search.RecentHistory
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInVoyager
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One model per opened record. entity picks the table, the person or company load path and the
 * custom field entity name, and id is the row looked up. svc defaults to the RecordsService object
 * and carries the row, rows, post, update and option calls; some inserts and the delete call Db
 * directly instead.
 */
class RecordDetailModel(
    val entity: RecordEntity,
    val id: String,
    internal val svc: RecordsService = RecordsService,
) : RecordOptionEditor {
    // ── State (Compose-observable) ──────────────────────────────────────────
    var record by mutableStateOf<JsonObject?>(null)
    /** The message of the last failed load; null while it loads or once it has loaded. */
    var failure by mutableStateOf<String?>(null)
    /** True when the record does not exist (and was not merged into another). */
    var missing by mutableStateOf(false)
    /** The surviving id when this record was merged into another. */
    var redirectId by mutableStateOf<String?>(null)
    /**
     * Derived, not stored: true until a load sets record, failure or missing. A load that ends in
     * a redirect sets none of the three, so this stays true alongside redirectId.
     */
    val loading: Boolean get() = record == null && failure == null && !missing
    val error: String? get() = failure

    /**
     * Contact email rows, replaced by loadPerson and reloadEmails; primaryEmail, email and the
     * email search all read from this list.
     */
    var emails by mutableStateOf<List<JsonObject>>(emptyList())
    var phones by mutableStateOf<List<JsonObject>>(emptyList())
    var experiences by mutableStateOf<List<JsonObject>>(emptyList())
    var education by mutableStateOf<List<JsonObject>>(emptyList())
    var tickets by mutableStateOf<List<JsonObject>>(emptyList())
    var documents by mutableStateOf<List<JsonObject>>(emptyList())
    /**
     * The person's company row, set by loadPerson from company_id and again by afterPersonSave
     * when company_id is edited; may be null.
     */
    var company by mutableStateOf<JsonObject?>(null)
    var experienceCompanies by mutableStateOf<List<JsonObject>>(emptyList())
    var contacts by mutableStateOf<List<JsonObject>>(emptyList())
    var emailDomains by mutableStateOf<List<JsonObject>>(emptyList())
    /**
     * The company's parent row, set by loadCompany and by reloadCompanyLinks after status or
     * parent edits.
     */
    var parent by mutableStateOf<JsonObject?>(null)
    var children by mutableStateOf<List<JsonObject>>(emptyList())
    var roles by mutableStateOf<List<JsonObject>>(emptyList())
    var members by mutableStateOf<List<JsonObject>>(emptyList())
    var subscriptions by mutableStateOf<List<JsonObject>>(emptyList())
    var payments by mutableStateOf<List<JsonObject>>(emptyList())
    /**
     * Per-company growth and visits objects, picked by the company id out of the insights
     * response.
     */
    var growth by mutableStateOf<JsonObject?>(null)
    var visits by mutableStateOf<JsonObject?>(null)
    /**
     * Number of tasks whose status is neither complete nor skipped; null until counted, or after a
     * failed task request in reloadActiveTasks.
     */
    var activeTasks by mutableStateOf<Int?>(null)
    // Counts the task reloads after a task is made on the page, on each of which its Tasks tab reads its tasks again.
    var taskReloads by mutableStateOf(0)
    /**
     * Starts as a default spec and is replaced when loadChrome finishes.
     */
    var layout by mutableStateOf(RecordLayoutSpec())
    /**
     * The four option lists are read through options and written through setOptions, so the editor
     * overrides only touch them by kind.
     */
    var statuses by mutableStateOf<List<RecordOption>>(emptyList())
    var personas by mutableStateOf<List<RecordOption>>(emptyList())
    var departments by mutableStateOf<List<RecordOption>>(emptyList())
    var sources by mutableStateOf<List<RecordOption>>(emptyList())
    var customFields by mutableStateOf<List<JsonObject>>(emptyList())
    /**
     * Custom field id to stored value; a value row without a value key maps to JsonNull.
     */
    var customValues by mutableStateOf<Map<String, JsonElement>>(emptyMap())
    var customTabs by mutableStateOf<List<JsonObject>>(emptyList())
    var linkedInStatus by mutableStateOf<String?>(null)
    var linkedInConnectedAt by mutableStateOf<Instant?>(null)
    /**
     * enriching blocks a second enrich; enrichStage moves from fetch or queue to save as enrich
     * progresses.
     */
    var enriching by mutableStateOf(false)
    var enrichStage by mutableStateOf<String?>(null)
    /**
     * Busy flags: the find flags make a repeat call return at once, and the verify flags are on
     * only while a verification request runs.
     */
    var emailFinding by mutableStateOf(false)
    var phoneFinding by mutableStateOf(false)
    var emailVerifying by mutableStateOf(false)
    var phoneVerifying by mutableStateOf(false)
    var connecting by mutableStateOf(false)
    // The person screen's own lists, filled by its LaunchedEffect.
    var activities by mutableStateOf<List<JsonObject>>(emptyList())
    var tasks by mutableStateOf<List<JsonObject>>(emptyList())
    var experience by mutableStateOf<List<JsonObject>>(emptyList())
    var duplicates by mutableStateOf<List<JsonObject>>(emptyList())

    /** The primary email row, else the first. */
    val primaryEmail: JsonObject? get() = emails.firstOrNull { it.flag("is_primary") } ?: emails.firstOrNull()
    val primaryPhone: JsonObject? get() = phones.firstOrNull { it.flag("is_primary") } ?: phones.firstOrNull()
    /** The record's email, else the primary email row's. */
    val email: String? get() = record?.text("email") ?: primaryEmail?.text("email")
    /**
     * Read from the record row; loadLinkedInStatus does nothing while it is null.
     */
    val workspaceId: String? get() = record?.text("workspace_id")

    /**
     * The property parent already has a JVM setter named setParent with the same parameter, so
     * this private function needs another JVM name to avoid a declaration clash; the same holds
     * for the other two renamed setters.
     */
    @JvmName("setParent_")
    private fun setParent(row: JsonObject?) { parent = row }
    @JvmName("setExperienceCompanies_")
    private fun setExperienceCompanies(rows: List<JsonObject>) { experienceCompanies = rows }
    /**
     * Internal members get a mangled JVM name, so these two do not clash with the property setters
     * and need no JvmName.
     */
    internal fun setSubscriptions(rows: List<JsonObject>) { subscriptions = rows }
    internal fun setPayments(rows: List<JsonObject>) { payments = rows }
    @JvmName("setLinkedInStatus_")
    private fun setLinkedInStatus(status: String) { linkedInStatus = status }

    /** Patches the record with [values] through [saveMany]; a failure comes back as the result. */
    suspend fun patch(values: Map<String, Any?>): Result<Unit> =
        if (saveMany(values)) Result.success(Unit) else Result.failure(IllegalStateException("Could not save."))


    /**
     * Clears failure first so that a retry after a failed load counts as loading again. missing
     * and redirectId are left as they were.
     */
    suspend fun load() {
        failure = null
        val row = try {
            // One row by primary key. Any exception becomes the failure message, with a generic
            // text when the message is null.
            svc.row(Db.from(entity.table).select("*").eq("id", id))
        } catch (e: Exception) {
            // A cancelled screen coroutine must stay cancelled rather than be shown as a load
            // error.
            if (e is CancellationException) throw e
            failure = e.message ?: "Something went wrong."
            return
        }
        // No row with this id: either it was merged away, giving redirectId, or it is gone, giving
        // missing.
        if (row == null) {
            // The record may have been merged into another one.
            val redirect = mergedInto()
            if (redirect != null) redirectId = redirect else missing = true
            return
        }
        // Set before the sub-loads because loadPerson and loadCompany read company_id and
        // parent_company_id from record.
        record = row
        // Every successful load, including the reloads that enrich triggers, records a visit.
        // People are stored as the contact kind with job title and image, and companies with
        // industry, logo and domain.
        if (entity == RecordEntity.Person) {
            RecentHistory.record(
                RecentHistory.Visit(
                    "contact", row.id, text(row, "name") ?: "",
                    text(row, "job_title"), text(row, "image_url"),
                )
            )
            // loadPerson runs in coroutineScope, so an exception thrown by one of its children
            // cancels the rest and propagates out of load rather than into failure.
            loadPerson()
            return
        }
        RecentHistory.record(
            RecentHistory.Visit(
                "company", row.id, text(row, "name") ?: "",
                text(row, "industry"), text(row, "logo_url"), text(row, "domain"),
            )
        )
        loadCompany()
    }

    /** Follows record merges (at most 5 hops) to the surviving id; null if this record was not merged. */
    private suspend fun mergedInto(): String? {
        // Walks old_id to new_id links. For example, A merged into B and B merged into C, with no
        // link from C, returns C.
        var cur = id
        val seen = mutableSetOf(id)
        repeat(5) {
            val next = try {
                svc.rows(
                    Db.from("record_merges").select("new_id")
                        .eq("entity_type", entity.customFieldEntity).eq("old_id", cur)
                ).firstOrNull()?.let { text(it, "new_id") }
            } catch (_: Throwable) { null } ?: return (if (cur != id) cur else null)
            // Cycle guard: with A to B and B back to A, adding A fails on the second hop and B is
            // returned.
            if (!seen.add(next)) return (if (cur != id) cur else null)
            cur = next
        }
        // After five hops the walk stops and returns the fifth id even if it has been merged
        // further.
        return if (cur != id) cur else null
    }

    /** Runs [block] and returns null if it fails; cancellation is rethrown. */
    internal suspend fun <T> safe(block: suspend () -> T?): T? =
        try { block() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }


    // ── from RecordDetailModel.2.kt ──


    // ── Person fetch ──────────────────────────────────────────────────────────

    /** Fetches all person-related data in parallel and stores each result. */
    private suspend fun loadPerson() {
        // coroutineScope returns only when every async below has finished, so all assignments are
        // complete when load returns.
        coroutineScope {
            // Read once so both the company fetch and the second batch use the same id, even if
            // record changes meanwhile.
            val companyId = record?.text("company_id")
            val emailsD = async { contactEmails() }
            val phonesD = async { loadPhones() }
            val expD    = async { personExperiences() }
            val eduD    = async { loadEducation() }
            val linksD  = async { loadDocumentLinks() }
            val ticketsD = async { personTickets() }
            val companyD = async { companyOrNull(companyId) }
            val chromeD = async { personChrome() }

            // The first batch runs concurrently but is assigned in this order; each list falls
            // back to empty when its loader yields null.
            emails      = emailsD.await() ?: emptyList()
            phones      = phonesD.await() ?: emptyList()
            experiences = expD.await() ?: emptyList()
            education   = eduD.await() ?: emptyList()
            tickets     = ticketsD.await() ?: emptyList()
            company     = companyD.await()
            // Awaited only so it finishes inside this scope; its result is not stored here.
            chromeD.await()

            // Links are awaited last in the first batch because their document ids feed the
            // documents request.
            val links = linksD.await() ?: emptyList()
            val docIds = links.mapNotNull { it.text("document_id") }
            val docsD  = async { documents(docIds) }
            val refsD  = async { loadReferences() }

            // Second batch, started once the linked document ids are known
            val stripeD = async { loadStripeFor(companyId) }
            // Growth is skipped when the person has no company; stripe is still started with a
            // possibly null id.
            val githubD = async { companyId?.let { loadGrowthFor(it) } }
            val stchD   = async { loadLinkedInStatusStep() }

            // The remaining awaits only make sure the second batch is done before loadPerson
            // returns.
            documents = docsD.await()
            refsD.await()
            stripeD.await()
            githubD.await()
            stchD.await()
        }
    }

    // ── from RecordDetailModel.3.kt ──


    // Loads the companies named in the experiences and the record, fetches them by id and by
    // name concurrently, and keeps each company once, by id.
    internal suspend fun loadExperienceCompanies() {
        // Ids come from every experience plus the record's own company_id, deduplicated. For
        // example, experiences with c1 and c2 and a record with c1 give c1 and c2.
        coroutineScope {
            val experienceCompanyIds = experiences.orEmpty().mapNotNull { it.text("company_id") }
            val companyIds = (experienceCompanyIds +
                listOfNotNull(record?.text("company_id"))).distinct()
            val experienceCompanyNames = experiences.orEmpty()
                .mapNotNull { it.text("company_name") }
                .distinct()

            // A failed by-id load gives no rows (loadExperienceCompanies); a failed by-name load cancels the other and nothing is set.
            val byId = async { loadExperienceCompanies(companyIds) }
            val byName = async { experienceCompanies(experienceCompanyNames) }
            // distinctBy keeps the first row per id, and by-id rows come first, so a company found
            // both ways keeps its by-id row.
            setExperienceCompanies(
                (byId.await() + byName.await()).distinctBy(JsonObject::getId),
            )
        }
    }

    // ── from RecordDetailModel.4.kt ──


    private suspend fun loadCompany(): Unit = coroutineScope {
        // Read once so the parent fetch and the Stripe load use the same parent id.
        val parentCompanyId = record?.text("parent_company_id")
        // The first batch starts together. Contacts must be known before the ticket filter can be
        // built, so tickets wait for the second batch.
        val loadedContacts = async { CompanyContacts(this@RecordDetailModel).run() }
        val contactTicketLinks = async { links() }
        val companyEmailDomains = async { domains() }
        // With no parent id, no request is made and parent becomes null.
        val parentCompany = async { companyOrNull(parentCompanyId) }
        val childCompanies = async { CompanyChildren(this@RecordDetailModel).run() }
        val contactRoles = async { loadContactRoles() }
        // Wrapped in safe, so a members failure gives an empty list instead of cancelling its
        // siblings.
        val companyMembers = async { safe { members() }.orEmpty() }
        val industryAndSize = async { loadChrome() }
        // Assigned before contactIds is taken from it just below.
        contacts = loadedContacts.await().orEmpty()
        emailDomains = companyEmailDomains.await().orEmpty()
        parent = parentCompany.await()
        children = childCompanies.await().orEmpty()
        roles = contactRoles.await().orEmpty()
        members = companyMembers.await()
        industryAndSize.await()

        val contactIds = contacts.map { it.id }
        // Document ids come from the links rows; rows without a document_id are dropped.
        val documentIds = contactTicketLinks.await().orEmpty().mapNotNull { it.text("document_id") }
        val docs = async { documents(documentIds) }
        // Tickets of the company itself or requested by one of its first 200 contacts.
        val ticketFilter = if (contactIds.isEmpty()) {
            "company_id.eq.$id"
        } else {
            "company_id.eq.$id,requester_contact_id.in.(${contactIds.take(200).joinToString(",")})"
        }
        // For company X with contacts a and b, the filter is
        // company_id.eq.X,requester_contact_id.in.(a,b). With no contacts, only the company_id
        // condition remains.
        val companyTickets = async { loadTickets(ticketFilter) }
        // Started after the first round, so the Stripe and growth loads overlap with the document
        // and ticket requests.
        val stripe = async { loadCompanyStripe(parentCompanyId) }
        // Growth is loaded for this company's own id, not the parent's.
        val groups = async { loadGrowthFor(id) }
        // Every deferred is awaited so none outlives this scope.
        documents = docs.await()
        tickets = companyTickets.await().orEmpty()
        stripe.await()
        groups.await()
    }

    // ── from RecordDetailModel.5.kt ──


    internal suspend fun loadChrome() {
        // Shared by person and company screens. cfe is the entity name used by the custom field,
        // tab and task loaders.
        coroutineScope {
            val cfe = entity.customFieldEntity
            val tStat = async { loadStatuses() }; val tRay = async { loadLayoutSpec() }; val tCf = async { loadCustomFields(cfe) }
            val tCv = async { ChromeValues(this@RecordDetailModel).run() }; val tCt = async { ChromeTabs(this@RecordDetailModel, cfe).run() }
            val tAt = async { ChromeTasks(this@RecordDetailModel, cfe).run() }
            val tSrc = async { ChromeSources(this@RecordDetailModel).run() }
            // Hidden custom fields are dropped here, so they never reach the screen.
            statuses = tStat.await(); layout = tRay.await(); customFields = asObjects(tCf.await()).filter { !flag(it, "hidden") }
            // Rows without field_id are skipped; when two rows share a field id, toMap keeps the
            // later one.
            customValues = asObjects(tCv.await()).mapNotNull { text(it, "field_id")?.let { fid -> fid to (it["value"] ?: JsonNull) } }.toMap()
            // Tabs come either as a plain array or wrapped in an object under "tabs"
            val tabs = tCt.await()
            // For example, a JSON array of tab objects is used as is. An object such as one with a
            // tabs array yields that array, then hidden tabs are removed.
            customTabs = asObjects(tabs).ifEmpty { (tabs as? JsonObject)?.let { rows(it, "tabs") } ?: emptyList() }.filter { !flag(it, "hidden") }
            // Stays null when the task loader returns null; otherwise an empty task list gives
            // zero.
            activeTasks = tAt.await()?.let { asObjects(it) }?.count { text(it, "status") !in setOf("complete", "skipped") }
            sources = tSrc.await()
            // Personas and departments load only for people, and only after all other chrome
            // requests have finished.
            if (entity == RecordEntity.Person) { val tPe = async { loadPersonas() }; val tDe = async { loadDepartments() }; personas = tPe.await(); departments = tDe.await() }
        }
    }
    /**
     * Opens a scope so the overload that takes a CoroutineScope can launch its work and have it
     * finish before this returns.
     */
    internal suspend fun loadStripe(companyIds: List<String>) {
        coroutineScope { loadStripe(this, companyIds) }
    }
    /**
     * A null id, a failed post or a non-object response leaves growth and visits unchanged.
     */
    internal suspend fun loadGrowth(companyId: String?) { if (companyId==null) return
        val d = safe { svc.post("/api/companies/insights", mapOf("ids" to listOf(companyId))) } as? JsonObject ?: return
        // Both objects are keyed by company id. For a response with a growth entry for c1 but no
        // visits entry, growth is set and visits becomes null.
        growth = row(d,"growth")?.let { row(it,companyId) }; visits = row(d,"visits")?.let { row(it,companyId) }
    }

    // ── from RecordDetailModel.6.kt ──


    // ── LinkedIn connection status ─────────────────────────
    // "connected" | "pending" | "unknown", read from the latest row in
    // `linkedin_connection_requests` for this record's LinkedIn URN, or for the record itself when it has none.

    suspend fun loadLinkedInStatus() {
        // Without a loaded record or a workspace id, linkedInStatus and linkedInConnectedAt keep
        // their old values.
        val r = record ?: return
        val urn = r.text("linkedin_urn")
        val workspaceId = workspaceId ?: return
        // Newest request only: sorted by sent_at descending and limited to one row. A failed query
        // gives null and so ends as unknown.
        val conns = safe {
            svc.rows(
                Db.from("linkedin_connection_requests")
                    .select("id, status, connected_at, sent_by")
                    .eq("workspace_id", workspaceId)
                    .eq(if (urn != null) "target_linkedin_urn" else "contact_id", urn ?: id)
                    .order("sent_at", ascending = false)
                    .limit(1)
            )
        }
        // Only a request sent by the current user (or with no sender) counts.
        val conn = conns?.firstOrNull()?.takeIf { it.text("sent_by") == null || (it.text("sent_by")) == RecordsService.getUserId() }
        // When no row qualifies, conn is null, so linkedInConnectedAt is cleared and the status
        // becomes unknown.
        val status = conn?.text("status")
        linkedInConnectedAt = conn?.dateOf("connected_at")
        // Any other status, including null or a value such as declined, is shown as unknown.
        linkedInStatus = when (status) {
            "connected" -> "connected"
            "pending" -> "pending"
            else -> "unknown"
        }
    }

    /**
     * The same open-task count as in loadChrome, read from the tasks API for this entity and id.
     */
    suspend fun reloadActiveTasks() {
        val json = safe { svc.get("/api/tasks?entity_type=${entity.customFieldEntity}&entity_id=${id}") }
        activeTasks = json?.asObjects()?.count { it.text("status") !in setOf("complete", "skipped") }
        // Bumped even when the request fails, so the Tasks tab rereads on every call.
        taskReloads++
    }

    // MARK: Mutations

    suspend fun save(field: String, value: Any?) {
        // Without a loaded record there is nothing to patch, and no request is made.
        val r = record ?: return
        val previous = r[field]
        var changes = mutableMapOf<String, Any?>(field to value)
        // A changed email resets its verification status to "no_status".
        if (field == "email" && value != previous.asString) {
            changes["email_status"] = "no_status"
        }
        // The company domain is stored as the bare host, never as a pasted URL.
        if (entity == RecordEntity.Company && field == "domain" && value is String) {
            // The host is cut at its first slash. When RecordFormat.host gives null, the typed
            // value is kept.
            changes["domain"] = RecordFormat.host(value)?.substringBefore('/') ?: value
        }
        // Editing a person's full name also derives the surname from the new name.
        val previousLastName = r.text("last_name")
        // previousLastName is taken before the change so chaseEmailIfSurnameLanded can compare old
        // and new surnames after the save.
        if (entity == RecordEntity.Person && field == "name") {
            Companion.surnameFromFullName(value as? String, previousLastName)?.let { changes["last_name"] = it }
        }
        // Optimistic: the screen shows the edit at once. It is replaced by the server row when one
        // comes back, and restored to r in the catch.
        record = r.with(changes)
        try {
            // All derived changes go in one update, but only the edited field is marked as
            // manually edited.
            val updated = svc.update(entity, id, changes)
            updated?.let { record = it }
            // Mark the field as edited by hand.
            svc.markManuallyEdited(entity, id, listOf(field))
            // Reached only after the update and marking succeed.
            Haptic.success()
            // A LinkedIn URL that points to a different profile is handled in the background.
            if (field == "linkedin_url" && value is String && value.isNotEmpty()
                && RecordLinkedInIdentifier.normalized(value)
                != RecordLinkedInIdentifier.normalized(previous.asString ?: "")
            ) {
                // Runs on the app-wide scope, so it continues after this screen's coroutine ends.
                // It runs only when the normalized identifier differs from the old one.
                AppSession.scope.launch { enrichAfterSave() }
            }
            // The person follow-ups run in order: first the field-specific verification, then the
            // quiet email search once the surname has landed.
            if (entity == RecordEntity.Person) {
                afterPersonSave(field, value)
                chaseEmailIfSurnameLanded(previousLastName)
            }
            // A company's status or parent changed: reload its company links.
            if (entity == RecordEntity.Company && (field == "status" || field == "parent_company_id")) {
                // Refetches the parent row from the now-saved parent_company_id.
                reloadCompanyLinks()
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Any exception in the try, including one from a follow-up step, restores the record
            // as it was before the edit.
            record = r
            Toasts.error(e.message?.takeIf { it.isNotEmpty() } ?: "Failed to update $field")
        }
    }

    // ── from RecordDetailModel.7.kt ──


    /** Saves a set of field updates, marks those fields as edited by hand and
     *  runs the follow-up steps for linked data. Returns true on success; on
     *  failure a toast is shown and false is returned. */
    suspend fun saveMany(update: Map<String, Any?>): Boolean =
        try {
            // An empty update makes no request and counts as success.
            if (update.isEmpty()) {
                true
            } else {
                // Last name before the save, to detect a surname landing.

                val oldLast = record?.text("last_name")

                // Not optimistic: record changes only if the server returns a row. A null return
                // leaves the old values on screen.
                val returned = svc.update(entity, id, update)

                // Take the server row when the update returned one.

                returned?.let {
                    // Replaces the whole record with the returned row.
                    record = it
                }

                // Mark the saved fields as edited by hand.

                svc.markManuallyEdited(entity, id, update.keys.toList())

                // A non-empty `linkedin_url` starts the LinkedIn sync.

                if ((update["linkedin_url"] as? String)?.isNotEmpty() == true) {
                    // Runs on the app-wide scope, not the model's.

                    AppSession.scope.launch { enrichAfterSaveMany() }
                }

                // A company edit reloads the company links; a person update
                // carrying `company_id` runs the company follow-up.

                if (entity == RecordEntity.Company) {
                    // Every company save refetches the parent, whichever fields changed.
                    reloadCompanyLinks()
                }
                // Only company_id gets a follow-up here. Email or phone keys in a batch are saved
                // but not verified, unlike in save.
                if (entity == RecordEntity.Person && update.containsKey("company_id")) {
                    afterPersonSave("company_id", update["company_id"])
                }

                // oldLast was read before the update, so a surname that arrives in this batch can
                // start the quiet email search.
                if (entity == RecordEntity.Person) {
                    chaseEmailIfSurnameLanded(oldLast)
                }

                true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures become a toast and a false result, which patch turns into a failed Result.
            Toasts.error(e.message?.takeIf { it.isNotEmpty() } ?: "Failed to save")
            false
        }

    // ── from RecordDetailModel.8.kt ──



    // ── VERIFICATION ──

    private suspend fun afterPersonSave(field: String, value: Any?) {
        // Fields other than the four handled below need no follow-up.
        when (field) {
            "company_id" ->
                // Fetch the whole company row for the linked id.
                company = (value as? String)?.let { cid ->
                    safe { svc.row(Db.from("companies").select("*").eq("id", cid)) }
                }
            "email" -> {
                // A non-string email ends the follow-up.
                val newEmail = value as? String ?: return
                // The contact email row stores the lowercased address, and verification uses that
                // form too.
                val v = newEmail.lowercase()
                val primary = primaryEmail
                val now = Instant.now().toString()
                // An existing primary row is rewritten; otherwise a new primary work row is
                // inserted at sort order 0. Both steps are in safe, so failures are ignored.
                if (primary != null) safe { updateContactEmail(v, now, primary) }
                else safe {
                    Db.from("contact_emails").insert(
                        mapOf(
                            "contact_id" to id,
                            "email" to v,
                            "label" to "work",
                            "is_primary" to true,
                            "sort_order" to 0,
                        ),
                        false,
                    ).execute()
                }
                // Reloaded before verifying so the list shows the new address, and again after, so
                // it shows the status.
                reloadEmails()
                emailVerifying = true
                // The flag is on only around the request. A failed or non-object result, or one
                // without a status, stops here.
                val outcome = safe { verifyEmailAddress(v, primary) } as? JsonObject
                emailVerifying = false
                val status = outcome?.text("status") ?: return
                record = record?.with("email_status" to status)
                reloadEmails()
                // Each unconfirmed status gets its own toast, then a non-silent email search that
                // shows its own errors.
                if (status == "invalid")
                    Toasts.show("$v is undeliverable. Looking for a working address…")
                if (status == "questionable")
                    Toasts.show("$v could not be confirmed. Looking for a working address…")
                if (status == "invalid" || status == "questionable") findEmail()
            }
            "phone" -> {
                val newPhone = value as? String ?: return
                val primary = primaryPhone
                // Same pattern as email: update the primary phone row, or insert a new primary
                // mobile row. The number is not normalized here.
                if (primary != null) {
                    safe { updateContactPhone(newPhone, primary) }
                } else {
                    safe {
                        Db.from("contact_phones").insert(
                            mapOf(
                                "contact_id" to id,
                                "phone" to newPhone,
                                "phone_type" to "mobile",
                                "is_primary" to true,
                                "sort_order" to 0,
                            ),
                            false,
                        ).execute()
                    }
                }
                // phoneVerifying stays on through the reload, so the spinner clears only once the
                // refreshed list is in place.
                phoneVerifying = true
                safe { verifyPhoneNumber(newPhone) }
                // Runs even if verification failed, because verifyPhoneNumber is wrapped in safe.
                reloadPhones()
                phoneVerifying = false
            }
            "email_status" ->
                // Apply the status to the primary email, then reload the emails.
                primaryEmail?.let { p ->
                    safe { updateEmailStatus(value ?: "no_status", p) }
                    reloadEmails()
                }
        }
    }

    // ── from RecordDetailModel.9.kt ──


    // Each reload keeps the current list when the query fails.
    suspend fun reloadEmails() { emails = safe { svc.rows(Db.from("contact_emails").select("*").eq("contact_id", id).order("is_primary", false).order("sort_order")) } ?: emails }
    /**
     * Primary rows first, then by sort_order; a failed query keeps the current list.
     */
    suspend fun reloadPhones() { phones = safe { svc.rows(Db.from("contact_phones").select("*").eq("contact_id", id).order("is_primary", false).order("sort_order")) } ?: phones }
    suspend fun reloadExperience() {
        // Current roles come first, then the most recent end dates and start dates.
        experiences = safe { svc.rows(Db.from("person_experiences").select("*").eq("contact_id", id).order("is_current", false).order("end_date", false, true).order("start_date", false)) } ?: experiences
        education = safe { loadEducationRows() } ?: education
        // Must follow the experiences refresh, because it reads the company ids and names from
        // experiences.
        loadExperienceCompanies()
    }
    private suspend fun reloadCompanyLinks() {
        // No parent id, or a failed fetch, sets parent to null.
        setParent(record?.text("parent_company_id")?.let { companyId -> safe { svc.row(Db.from("companies").select("*").eq("id", companyId)) } })
    }

    // ── from RecordDetailModel.10.kt ──


    suspend fun findEmail(silent: Boolean = false) {
        // Re-entry guard. The finally block clears the flag on every exit, including the early
        // returns inside the try.
        if (emailFinding) return
        emailFinding = true
        try {
            // A snapshot of addresses whose status is valid, lowercased. The poll below treats any
            // other address as newly found.
            val known = emails.filter { it.text("email_status") == "valid" }
                .mapNotNull { it.text("email")?.lowercase() }.toSet()
            // A success response carrying an email lands it at once; the return inside let leaves
            // findEmail.
            val resp = svc.post("/api/enrich-email", mapOf("contactId" to id)) as? JsonObject
            resp?.text("email")?.takeIf { resp?.flag("success") == true }?.let { found ->
                landFoundEmail(found)
                return
            }
            // With no pending flag the search is over. The reason picks which error toast to show,
            // and a silent call shows none.
            if (resp == null || !resp.flag("pending")) {
                if (!silent) when (resp?.text("reason")) {
                    "no_name" -> Toasts.error("Add a last name first, the search builds addresses from it.")
                    "no_domain" -> Toasts.error("Set this person's company first, the search needs a domain.")
                    else -> Toasts.error("No email found for this person.")
                }
                return
            }
            // The search is still pending; poll for an email row that was not known before.
            repeat(30) {
                // Polls every three seconds, up to 30 times, so the search waits about 90 seconds
                // before giving up.
                delay(3000)
                val found = safe { emailRows() }.orEmpty()
                    .mapNotNull { it.text("email") }
                    .firstOrNull { it.lowercase() !in known }
                // The first email row not in the known set is taken as the result.
                if (found != null) {
                    landFoundEmail(found)
                    return
                }
            }
            // Reached only after every poll has come back without a new address.
            if (!silent) Toasts.error("No email found for this person.")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Background searches fail quietly.
            if (!silent) Toasts.error(e.message?.ifEmpty { null } ?: "Lookup failed")
        } finally {
            // Also runs on cancellation, so the flag never stays set after the caller is
            // cancelled.
            emailFinding = false
        }
    }

    // Reload emails, put the fresh row (or a patched copy) on the record, and toast the find.
    private suspend fun landFoundEmail(email: String) {
        // Prefers the server row, which may carry more than the email. When that fetch fails, the
        // found email is patched in as valid.
        val row = safe { svc.row(Db.from(entity.table).select("*").eq("id", id)) }
        reloadEmails()
        record = row ?: record?.with("email" to email, "email_status" to "valid")
        Toasts.show("Found email: $email")
    }

    // True when the record has both a first and a last name.
    private val canSearchForEmail: Boolean
        get() {
            // Without a loaded record there is no name, so a search cannot start.
            val r = record ?: return false
            // For example, name Anna Smith with no first_name or last_name fields gives Anna and
            // Smith, so this is true. Name Anna alone gives no last name, so it is false.
            val parts = (r.text("name") ?: "").split(' ').filter { it.isNotEmpty() }
            val first = r.text("first_name") ?: parts.firstOrNull()
            val last = r.text("last_name") ?: if (parts.size > 1) parts.last() else null
            return !first.isNullOrEmpty() && !last.isNullOrEmpty()
        }

    // Once a full surname replaces an empty or initial-only last name, search for the email quietly.
    private suspend fun chaseEmailIfSurnameLanded(previousLast: String?) {
        // Runs only for people whose record has no email yet.
        if (entity != RecordEntity.Person) return
        if (!record?.text("email").isNullOrEmpty()) return
        val cur = record?.text("last_name").orEmpty().trim()
        val prev = previousLast.orEmpty().trim()
        // Searches only when the new surname is real (not empty and not an initial) and the old
        // one was empty or an initial. For example, S. followed by Smith searches; Brown followed
        // by Smith does not.
        if (cur.isEmpty() || looksLikeInitial(cur) || (prev.isNotEmpty() && !looksLikeInitial(prev))) return
        if (canSearchForEmail) findEmail(silent = true)
    }


    // ── from RecordDetailModel.11.kt ──


    private var emailSettled = false

    /**
     * Settles the email status once per visit. Only person records are verified; a valid status
     * is kept, an ended role or invalid address goes straight to a silent email search.
     */
    suspend fun settleEmailOnVisit() {
        // Once per model: the flag is set before any request, so a failed verification is not
        // retried on the same visit.
        if (entity != RecordEntity.Person || emailSettled) return
        // Returning before the flag is set lets a later call, after load, still settle the email.
        if (record == null) return
        emailSettled = true

        // The primary email row wins over the record's email field, for both the address and its
        // status.
        val primary = primaryEmail
        val email = primary?.let { text(it, "email") }
            ?: record?.let { text(it, "email") }
            ?: return
        val status = primary?.let { text(it, "email_status") }
            ?: record?.let { text(it, "email_status") }
            ?: "no_status"

        // A valid status means no request is made.
        if (status == "valid") return // settled
        // These two statuses skip verification and go straight to a silent search, but only when
        // both a first and a last name are known.
        if (status == "role_ended" || status == "invalid") {
            if (canSearchForEmail) findEmail(true) // silent
            return
        }

        // The request carries the primary row id when there is one, so the server can update that
        // row.
        emailVerifying = true
        val result = safe {
            svc.post(
                "/api/verify-email",
                mapOf("email" to email, "emailId" to primary?.let { getId(it) }, "contactId" to id),
            )
        } as? JsonObject
        emailVerifying = false

        // No usable result leaves the status as it was.
        val newStatus = result?.let { text(it, "status") } ?: return
        // A no_status answer is not written over the current status.
        if (newStatus != "no_status") {
            record = record?.with("email_status" to newStatus)
            reloadEmails()
        }
        // Invalid or questionable: try to find a better address.
        if ((newStatus == "invalid" || newStatus == "questionable") && canSearchForEmail) {
            // Silent, so a failed search on opening the screen shows no toast.
            findEmail(true) // silent
        }
    }

    /** Looks up a phone number for this contact and reports the outcome in a toast. */
    suspend fun findPhone() {
        // Re-entry guard; the finally block below clears it on every path.
        if (phoneFinding) return
        phoneFinding = true
        try {
            // A non-object response is treated like no response and ends in the no-number toast.
            val r = svc.post("/api/enrichment/phone", mapOf("contactId" to id)) as? JsonObject
            val num = r?.let { text(it, "phone") }
            when {
                // The number is shown only when the found flag is set and a phone is present. The
                // record is patched and the phone list reloaded.
                r != null && flag(r, "found") && num != null -> {
                    record = record?.with("phone" to num)
                    reloadPhones()
                    Toasts.show("Found ${RecordFormat.phone(num)}")
                }
                // Only this one reason gets its own message; every other reason, or no response,
                // gives the generic one.
                r?.let { text(it, "reason") } == "no_linkedin_url" ->
                    Toasts.error("No LinkedIn URL on this person to search from.")
                else -> Toasts.error("No number found for this person.")
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Toasts.error(e.message?.ifEmpty { null } ?: "Lookup failed")
        } finally {
            phoneFinding = false
        }
    }

    /** Adds an email or phone to this contact: insert, confirm with a toast, then reload the list. */
    suspend fun addChannel(kind: String, raw: String) {
        // Blank input after trimming is ignored, with no toast.
        val value = raw.trim()
        if (value.isEmpty()) return
        try {
            // Any kind other than email is handled as a phone.
            if (kind == "email") {
                // The new row goes last, since its sort order is the current list size, and it is
                // not primary. If the insert returns no row, the cast throws and the add-email
                // error toast is shown.
                val row = svc.row(
                    Db.from("contact_emails").insert(
                        mapOf(
                            "contact_id" to id,
                            "email" to value,
                            "label" to "work",
                            "is_primary" to false,
                            "sort_order" to emails.size,
                        ),
                    ),
                ) as JsonObject
                // The toast comes before verification, so the user sees the add even if
                // verification later fails quietly.
                Toasts.show("Email added")
                safe { verifyChannelEmail(value, row) }
                reloadEmails()
            } else {
                // Stored in E.164 when RecordPhoneFormat can parse it; otherwise the trimmed input
                // is kept as typed.
                val e164 = RecordPhoneFormat.e164(value) ?: value // stored E.164
                Db.from("contact_phones").insert(
                    mapOf(
                        "contact_id" to id,
                        "phone" to e164,
                        "phone_type" to "mobile",
                        "is_primary" to false,
                        "sort_order" to phones.size,
                    ),
                    false,
                ).execute()
                Toasts.show("Phone added")
                // Verification is best effort, and the list reload runs either way.
                safe { verifyChannelPhone(e164) }
                reloadPhones()
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Toasts.error(if (kind == "email") "Failed to add email" else "Failed to add phone")
        }
    }

    // ── from RecordDetailModel.12.kt ──


    // ── LinkedIn enrichment ──

    /** Pull fresh LinkedIn data on demand. Desktop-connected -> enrich through the phone bridge, reload
     *  so new fields surface, and (person only) find the email if still missing; otherwise queue a
     *  manual-priority job (priority 10) for the desktop extension and reload after a pause. */
    suspend fun enrich(silent: Boolean = false, trustIdentity: Boolean = false) {
        // Needs a loaded record and a signed-in user id. Both checks come before the busy check
        // and return without a toast.
        val rec = record ?: return
        val userId = RecordsService.getUserId() ?: return
        if (enriching) return
        // The best identifier is picked per entity type. With none, a non-silent call explains
        // what to add.
        val identifier = if (entity == RecordEntity.Person) RecordLinkedInIdentifier.bestPerson(rec)
        else RecordLinkedInIdentifier.bestCompany(rec)
        if (identifier == null) {
            if (!silent) Toasts.error(
                if (entity == RecordEntity.Person) "Add a LinkedIn URL, LinkedIn URN, or Sales Nav URN to this person first."
                else "Add a LinkedIn identifier to enable enrichment"
            )
            return
        }
        // Set before enriching turns on, so the first observed stage already matches the path
        // taken.
        enrichStage = if (LinkedInPhone.isConnected()) "fetch" else "queue"
        enriching = true
        try {
            // A snapshot of the current data is requested only for manual runs. Its failure is
            // ignored.
            if (!silent) safe {
                val path = "/api/${if (entity == RecordEntity.Person) "contacts" else "companies"}/$id/enrichment-snapshot"
                svc.post(path, mapOf("reason" to "manual_enrich", "nextLinkedinUrl" to null))
            }
            if (LinkedInPhone.isConnected()) {
                // Desktop connected: run enrichment through the bridge.
                try {
                    // Bridge path: after enrichment the record is reloaded through load, which
                    // also records another recent visit.
                    LinkedInPhone.enrich(
                        entity = if (entity == RecordEntity.Person) "person" else "company",
                        id = id, identifierType = identifier.type, identifierValue = identifier.value,
                        trustIdentity = trustIdentity,
                    )
                    enrichStage = "save"
                    load()         // reload so the new fields surface
                    if (!silent) Toasts.show("Profile updated from LinkedIn")

                    if (entity == RecordEntity.Person) {
                        val updated = record
                        // For a person still without an email after the reload, a quiet search
                        // runs when both names are known.
                        if (updated?.text("email") == null && canSearchForEmail) {
                            findEmail(silent = true)
                        }
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    if (!silent) Toasts.error(e.message ?: "Enrichment failed")
                }
            } else {
                // A silent run never queues; the finally block still clears enriching.
                if (silent) return
                // No desktop connection: queue a manual (priority 10) job for the desktop extension.
                try {
                    val payload = mapOf(
                        "entity_type" to (if (entity == RecordEntity.Person) "person" else "company"),
                        "entity_id" to id,
                        "identifier_type" to identifier.type,
                        "identifier_value" to identifier.value,
                        "trust_identity" to trustIdentity,
                    )
                    // contact_id is filled only for people; companies send null there.
                    val row = mapOf(
                        "owner_id" to userId, "action_type" to "enrich", "priority" to 10,
                        "contact_id" to if (entity == RecordEntity.Person) id else null,
                        "payload" to payload,
                    )
                    Db.from("linkedin_action_queue").insert(row, false).execute()
                    Toasts.show("Queued on your desktop extension - pulling LinkedIn data in a moment.")
                    // Waits 12 seconds after queueing, then reloads in the hope the extension has
                    // pulled the data. enriching stays on for that time.
                    delay(12_000)
                    load()
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    Toasts.error("Could not queue enrichment: ${e.message.orEmpty()}".trim())
                }
            }
        } finally {
            // Runs on every exit, so the enriching flag cannot stick.
            enriching = false
        }
    }

    /** Silently enrich on open when the stored fields have gone stale and the desktop is connected. */
    suspend fun refreshIfStale() {
        val rec = record ?: return
        // Runs only with the phone bridge connected, so a stale record never queues a desktop job
        // from here.
        if (LinkedInPhone.isConnected() && RecordDetailModel.isStale(rec, entity == RecordEntity.Person)) {
            enrich(silent = true)
        }
    }

    // ── from RecordDetailModel.13.kt ──


    /**
     * Deletes the record from the entity's table.
     * True on success, false (after an error toast) otherwise.
     */
    suspend fun delete(): Boolean = try {
        // Only the row is deleted; this model's state is left as it was.
        Db.from(entity.table).delete().eq("id", id).execute()
        Toasts.show(if (entity == RecordEntity.Person) "Person deleted" else "Company deleted")
        true
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        Toasts.error(if (entity == RecordEntity.Person) "Failed to delete person" else "Failed to delete company")
        false
    }

    /**
     * Realtime: quietly reloads the sheet when a workspace bus event may concern this record
     * ([ListenLiveCollector]: an inbox event, another of its tables, or this record's id).
     */
    suspend fun listenLive(): Unit = coroutineScope {
        // The tables whose events the collector compares against. Companies also watch contacts
        // and person_experiences.
        val tables = if (entity == RecordEntity.Person) {
            setOf("contacts", "contact_emails", "contact_phones", "person_experiences", "person_education")
        } else {
            setOf("companies", "contacts", "person_experiences")
        }
        // collect suspends until the calling coroutine is cancelled, so this call never returns on
        // its own.
        WorkspaceBus.events.collect(ListenLiveCollector(tables, this@RecordDetailModel, Ref.ObjectRef(), this))
    }

    /**
     * Saves a custom-field value. Optimistic: updates [customValues] first, POSTs the value,
     * and rolls back + toasts on failure.
     */
    suspend fun saveCustomField(fieldId: String, value: Any?) {
        // Kept so a failure can restore the exact earlier JSON value, or remove the key if there
        // was none.
        val previous = customValues[fieldId]
        // Optimistic: the encoded value is shown before the request.
        customValues = customValues + (fieldId to AppJson.encodeAny(value))
        try {
            svc.post("/api/custom-fields/values", mapOf("field_id" to fieldId, "entity_id" to id, "value" to value))
            Haptic.success()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Rolls back only this field; other fields changed meanwhile stay as they are.
            customValues = if (previous != null) customValues + (fieldId to previous)
            else customValues - fieldId
            Toasts.error("Failed to save field")
        }
    }

    /**
     * Sends a LinkedIn connect request for the record. When LinkedIn is not connected on this
     * device, the tap queues a `connect` action for the desktop worker instead.
     */
    suspend fun connect() {
        // Needs a record and a signed-in user id. The busy check comes after these, so missing
        // data never sets connecting.
        val row = record ?: return
        val userId = RecordsService.getUserId() ?: return
        if (connecting) return
        connecting = true
        try {
            // Both paths need the LinkedIn URL: the queue payload carries it, and so does the
            // on-device connect.
            val url = text(row, "linkedin_url")
            if (url == null) {
                Toasts.error("LinkedIn URL missing - cannot queue connection request.")
                return
            }
            // Not connected on this device: enqueue the action for the desktop worker
            // (priority 10), show it as pending, and toast.
            if (!LinkedInPhone.isConnected()) {
                // Desktop queue payload: the URL plus the URN, which may be null.
                val queued = mapOf(
                    "owner_id" to userId,
                    "contact_id" to id,
                    "action_type" to "connect",
                    "priority" to 10,
                    "payload" to mapOf("linkedin_url" to url, "profile_urn" to text(row, "linkedin_urn")),
                )
                try {
                    // Only the queue insert decides success. persistConnect is best effort, and
                    // the status is set to pending after a successful insert.
                    Db.from("linkedin_action_queue").insert(queued, false).execute()
                    safe { persistConnect(row) }
                    setLinkedInStatus("pending")
                    Toasts.show("Queued on your desktop - will send in a moment.")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Toasts.error("Could not queue connection: ${e.message.orEmpty()}".trim())
                }
                // The queue path ends here. The on-device follow-ups below do not run.
                return
            }
            // On-device path.
            when (val outcome = LinkedInPhone.connect(text(row, "linkedin_urn"), url, null)) {
                is LinkedInVoyager.ConnectOutcome.Failed -> {
                    // A failed connect returns before the URN follow-up and the poll.
                    Toasts.error(outcome.message)
                    return
                }
                LinkedInVoyager.ConnectOutcome.AlreadyConnected -> {
                    setLinkedInStatus("connected")
                    Toasts.show("Already connected!")
                }
                LinkedInVoyager.ConnectOutcome.AlreadySent -> {
                    setLinkedInStatus("pending")
                    Toasts.show("Connection request already sent")
                }
                LinkedInVoyager.ConnectOutcome.Sent -> {
                    setLinkedInStatus("pending")
                    Toasts.show("Connection request sent!")
                }
            }
            // Best-effort follow-up with the record's URN: the connection is kept with its new status.
            text(row, "linkedin_urn")?.let { oldUrn ->
                safe { persistConnection(oldUrn) }
                safe { LinkedInPhone.learnRecipientUrn(entity.entityType, id, oldUrn) }
            }
            // Background refresh after the request.
            AppSession.scope.launch {
                safe { LinkedInTunnelClient.pollOnce() }
            }
        } finally {
            connecting = false
        }
    }

    /** The owner's option list for [kind]. */
    fun options(kind: RecordOptionKind): List<RecordOption> = when (kind) {
        // Exhaustive over the four kinds, with no else branch. Adding a kind makes this and
        // setOptions fail to compile until both handle it.
        RecordOptionKind.Status -> statuses
        RecordOptionKind.Persona -> personas
        RecordOptionKind.Department -> departments
        RecordOptionKind.Source -> sources
    }

    private fun setOptions(kind: RecordOptionKind, values: List<RecordOption>) {
        when (kind) {
            RecordOptionKind.Status -> statuses = values
            RecordOptionKind.Persona -> personas = values
            RecordOptionKind.Department -> departments = values
            RecordOptionKind.Source -> sources = values
        }
    }

    // ── from RecordDetailModel.14.kt ──



    // 4. Research
    companion object {
        /**
         * Matches one or two ASCII letters with an optional trailing dot. J, Jr. and AB match;
         * Smith and J.R. do not.
         */
        fun looksLikeInitial(value: String): Boolean {
            return Regex("^[A-Za-z]{1,2}\\.?$").matches(value.trim())
        }

        /**
         * Derives a surname only to fill a missing or initial-only last name. Otherwise it returns
         * null so an existing surname is never replaced.
         */
        fun surnameFromFullName(name: String?, previous: String?): String? {
            val l = (previous ?: "").trim()
            // previous Brown returns null here; previous S. or empty goes on.
            if (!(l.isEmpty() || looksLikeInitial(l))) return null
            val parts = (name ?: "").split(' ').filter { it.isNotEmpty() }
            // A single-word name has no surname part.
            if (parts.size < 2) return null
            // Strips punctuation from the ends. For example, Smith, becomes Smith.
            val lastName = parts.last().trim { !it.isLetterOrDigit() }
            if (lastName.isEmpty() || looksLikeInitial(lastName)) return null

            val prevNoDots = l.replace(".", "")
            // The new surname must start with the old initial. Previous S. with Anna Smith gives
            // Smith; previous K with Anna Smith gives null.
            if (prevNoDots.isNotEmpty() && !lastName.lowercase().startsWith(prevNoDots.lowercase())) return null
            return lastName
        }

        /**
         * A record with no LinkedIn identifier is never stale, so enrich would have nothing to
         * look up.
         */
        fun isStale(r: JsonObject, person: Boolean): Boolean {
            val hasIdentity = listOf("linkedin_url", "linkedin_urn", "linkedin_id", "sales_navigator_urn").any { text(r, it) != null }
            if (!hasIdentity) return false
            // A record with an identifier but no stamp counts as stale.
            val stamped = dateOf(r, "linkedin_updated_at") ?: return true
            val ageSeconds = (System.currentTimeMillis() - stamped.toEpochMilli()) / 1000

            if (person) {
                // An image on the .licdn.com host counts as no image here. For example, a person
                // stamped two hours ago with such an image is stale, because 7200 is greater than
                // 3600.
                val hasImage = text(r, "image_url") != null && !text(r, "image_url")!!.contains(".licdn.com")
                if (ageSeconds > 3600 && !hasImage) return true
            }
            // Otherwise stale after seven days, since 604800 seconds is 7 times 86400.
            return ageSeconds > 604800
        }
    }

    /**
     * Flags that researchSummary turns into one label; anyActivity and anyPeople do not affect the
     * label.
     */
    data class ResearchChecks(
        val anyAttempt: Boolean,
        val anyLinkedin: Boolean,
        val anyActivity: Boolean,
        val anyPeople: Boolean,
        val anyDocuments: Boolean,
        val researchStale: Boolean
    )

    /**
     * Order matters: the stale case must come before full research. For example, LinkedIn and
     * documents present but stale gives To be Updated; LinkedIn alone gives Partly Researched.
     */
    fun researchSummary(researchChecks: ResearchChecks): String {
        return when {
            !researchChecks.anyAttempt -> "Not Researched"
            researchChecks.anyLinkedin && researchChecks.anyDocuments && researchChecks.researchStale -> "To be Updated"
            researchChecks.anyLinkedin && researchChecks.anyDocuments -> "Full Research"
            researchChecks.anyLinkedin || researchChecks.anyDocuments -> "Partly Researched"
            else -> "Low Coverage"
        }
    }

    data class ResearchStats(
        val records: Int,
        val full: Int,
        val partial: Int,
        val `low`: Int,
        val not: Int,
        val stale: Int,
        val linkedin: Int,
        val docs: Int,
        val activity: Int,
        val people: Int
    )

    // 6. Companies / Accounts
    private val companyShortForms = listOf("Group", "Inc.", "Ltd.", "LLC.", "N.G.O.", "Gesellschaft", "gGmbH", "S.A.")

    /**
     * Removes each listed form anywhere in the name, then collapses double spaces and trims. Acme
     * Group Inc. becomes Acme. Null means nothing was removed or nothing would be left.
     */
    fun shortName(name: String): String? {
        var properties = name
        for (f in companyShortForms) {
            properties = properties.replace(f, "")
        }
        /**
         * Removing a middle form leaves two spaces, as in Acme  Holding, so the spaces are
         * collapsed until no double space remains.
         */
        while (properties.contains("  ")) {
            properties = properties.replace("  ", " ")
        }
        properties = properties.trim()
        return if (properties.isNotEmpty() && properties != name) properties else null
    }

    fun url(prefix: String, pr: String): String {
        val sanitized = pr
            .replace("https://", "")
            .replace("http://", "")
            .replace("www.", "")
            .split("/").first()
        return "$prefix$sanitized"
    }

    /**
     * Treats hyphens as dots and returns the last part, lowercased. shop.example.CO gives co, and
     * my-site gives site.
     */
    fun tldOfUrl(urlStr: String): String? {
        return runCatching {
            urlStr.replace(Regex("-"), ".").split(".").last().lowercase()
        }.getOrNull()
    }

    // 7. People
    fun sortByOrder(values: List<String>, lists: List<List<String>>): List<String> {
        // Counts how often each value appears across all lists. For example, lists holding b alone
        // and then b with a give b = 2 and a = 1.
        val byCount = lists.flatMap { it }.asSequence().fold(mutableMapOf<String, Int>()) { acc, v ->
            acc[v] = (acc[v] ?: 0) + 1
            acc
        }
        // Sorted by count, highest first. sortedWith is stable, so values with equal counts keep
        // their input order; with the counts above, a and b come out as b and a.
        return values.sortedWith { a, b ->
            val cmp = (byCount[b] ?: 0) - (byCount[a] ?: 0)
            // The clamp only limits the comparator result to -1, 0 or 1; the sort order stays the
            // same.
            cmp.coerceAtMost(1).coerceAtLeast(-1)
        }
    }

    /**
     * Falls back to the kind's default color. A new option is appended at the end of its list, and
     * its value is returned, or null on failure.
     */
    override suspend fun create(kind: RecordOptionKind, label: String, color: String?): String? =
        try {
            val o = svc.createOption(kind, entity, label, color ?: kind.defaultColor)
            if (o != null) setOptions(kind, options(kind) + o)
            o?.value
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Toasts.error(e.message?.takeIf { it.isNotEmpty() } ?: "Failed to create ${kind.noun}")
            null
        }

    override suspend fun rename(kind: RecordOptionKind, value: String, label: String) =
        updateOption(kind, value, mapOf("label" to label))

    override suspend fun recolor(kind: RecordOptionKind, value: String, color: String) =
        updateOption(kind, value, mapOf("color" to color))

    /**
     * Options without an editable id, or values not in the list, return without a request.
     */
    private suspend fun updateOption(kind: RecordOptionKind, value: String, changes: Map<String, Any?>) {
        val all = options(kind)
        val idx = all.indexOfFirst { it.value == value }
        val current = all.getOrNull(idx)
        val optId = current?.editableId ?: return
        try {
            // A null result from the service leaves the list untouched and shows no error.
            val updated = svc.updateOption(kind, entity, optId, changes) ?: return
            val newList = all.toMutableList()
            // Replaced in place at its old index, so the option keeps its position.
            newList[idx] = updated
            setOptions(kind, newList)

            // Keep the record's department in step when the department it references changed its value.
            if (kind == RecordOptionKind.Department && updated.value != value) {
                record?.let { r ->
                    val dept = text(r, "department")
                    if (dept?.equals(value, ignoreCase = true) == true) {
                        record = record?.with("department" to updated.value)
                    }
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Toasts.error(e.message?.takeIf { it.isNotEmpty() } ?: "Failed to update ${kind.noun}")
        }
    }

    /**
     * Only options with an editable id can be deleted; others return without a change.
     */
    override suspend fun remove(kind: RecordOptionKind, value: String) {
        val all = options(kind)
        val current = all.firstOrNull { it.value == value }
        val optId = current?.editableId ?: return
        // Optimistic remove, rolled back on failure
        setOptions(kind, all.filter { it.value != value })
        try {
            svc.deleteOption(kind, entity, optId)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            setOptions(kind, all)
            Toasts.error("Failed to delete ${kind.noun}")
        }
    }

    override suspend fun reorder(kind: RecordOptionKind, values: List<String>) {
        val all = options(kind)
        // Values not in the list are dropped. Options not named are appended in their current
        // order. For example, list A, B, C reordered as C, A gives C, A, B.
        val ordered = values.mapNotNull { v -> all.firstOrNull { it.value == v } }
        val remaining = all.filter { !values.contains(it.value) }
        val newOrder = ordered + remaining
        setOptions(kind, newOrder)

        // Options without an editable id stay in the local order but are left out of the ids sent.
        // When none have one, the change stays local.
        val ids = newOrder.mapNotNull { it.editableId }
        if (ids.isEmpty()) return
        try {
            svc.reorderOptions(kind, entity, ids)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // A failed reorder restores the order from before the call.
            setOptions(kind, all)
            Toasts.error("Failed to reorder")
        }
    }
}
