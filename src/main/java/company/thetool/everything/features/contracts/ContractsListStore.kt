/*
 * Keeps the state behind a contracts list in Compose observable fields: the loaded documents,
 * lookup maps keyed by document id, filter and search settings, the layout choice and the ids that
 * are pending deletion. load starts every query at once and awaits them. It turns the join rows
 * into the per-document maps and assigns all of them together at the end. Then it loads received
 * documents separately. filtered is recomputed on every read from allDocs and the current filter
 * fields. delete either hands sent documents off to deleteSentDocument, or hides the document
 * through pendingDeletes while CUndo.run decides between restoring it and calling deleteDraft.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.EverythingApp
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray

class ContractsListStore {
    enum class View { All, Sent, Received }

    enum class Layout { Table, Kanban }

    data class Sender(val name: String, val avatarUrl: String?)

    data class FirstRecipient(val name: String, val email: String, val color: String?)

    data class Activity(val action: String, val actorName: String?, val at: Instant?)

    data class CompanyInfo(val id: String, val name: String, val domain: String?, val logoUrl: String?, val isSelf: Boolean)

    data class ContactInfo(val id: String, val name: String, val imageUrl: String?)

    data class Received(
        val id: String,
        val title: String,
        val status: String,
        val senderName: String,
        val senderEmail: String,
        val recipientStatus: String,
        val signingToken: String,
        val signedAt: Instant?,
        val createdAt: Instant?,
    )

    /**
     * Null means no successful load yet; load uses this to decide whether a failure should set
     * error, and allDocs treats null as an empty list.
     */
    var docs: List<J>? by mutableStateOf(null)
    var tags: List<J> by mutableStateOf(emptyList())
    var products: List<J> by mutableStateOf(emptyList())
    /**
     * Keyed by document id and holding only the first recipient row returned for each document.
     */
    var recipients: Map<String, FirstRecipient> by mutableStateOf(emptyMap())
    /**
     * Keyed by document id, from the first audit row returned for each document; actorName is
     * filled only when that row's recipient_id matches a loaded recipient with a name.
     */
    var activity: Map<String, Activity> by mutableStateOf(emptyMap())
    /**
     * When a document has several "sent" audit rows, the last one iterated overwrites the earlier
     * ones.
     */
    var sentDate: Map<String, Instant> by mutableStateOf(emptyMap())
    var senders: Map<String, Sender> by mutableStateOf(emptyMap())
    var docTags: Map<String, List<String>> by mutableStateOf(emptyMap())
    /**
     * Holds the same links as docTags, but as tag ids rather than names; the tagId filter reads
     * this map.
     */
    var docTagIds: Map<String, Set<String>> by mutableStateOf(emptyMap())
    var docCompanies: Map<String, List<CompanyInfo>> by mutableStateOf(emptyMap())
    var docContacts: Map<String, List<ContactInfo>> by mutableStateOf(emptyMap())
    var docProducts: Map<String, Set<String>> by mutableStateOf(emptyMap())
    /**
     * Null until loadReceived finishes; after a failure it becomes an empty list and
     * receivedUnavailable is set.
     */
    var received: List<Received>? by mutableStateOf(null)
    var receivedUnavailable: Boolean by mutableStateOf(false)
    var error: String? by mutableStateOf(null)

    var view: View by mutableStateOf(View.All)
    var search: String by mutableStateOf("")
    /**
     * These filter fields narrow the list only while non-null, and null means the filter is off.
     */
    var status: String? by mutableStateOf(null)
    var source: String? by mutableStateOf(null)
    var visibility: String? by mutableStateOf(null)
    var companyId: String? by mutableStateOf(null)
    var contactId: String? by mutableStateOf(null)
    var tagId: String? by mutableStateOf(null)
    var productId: String? by mutableStateOf(null)

    /**
     * Read from preferences when the store is built; any stored value other than "kanban",
     * including none, gives Table. The setter is private so every change goes through
     * chooseLayout, which also saves it.
     */
    var layout: Layout by mutableStateOf(
        if (EverythingApp.prefs.getString("contracts.layout", "table") == "kanban") Layout.Kanban else Layout.Table,
    )
        private set

    var pendingDeletes: Set<String> by mutableStateOf(emptySet())

    fun chooseLayout(l: Layout) {
        layout = l
        EverythingApp.prefs.edit()
            .putString("contracts.layout", if (l == Layout.Kanban) "kanban" else "table").apply()
    }

    /**
     * Only counts the seven optional filters, so a non-empty search or a non-All view does not
     * make this true.
     */
    val hasFilters: Boolean
        get() = status != null || source != null || visibility != null ||
            companyId != null || contactId != null || tagId != null || productId != null

    fun clearFilters() {
        status = null; source = null; visibility = null
        companyId = null; contactId = null; tagId = null; productId = null
    }

    // Documents waiting for their undo window to pass are hidden.
    val allDocs: List<J> get() =
        (docs ?: emptyList()).filter { (it["id"].text ?: "") !in pendingDeletes }

    /**
     * Applies each set filter in turn, so they combine with AND. For example, with tagId "t1" and
     * productId "p2", a document is kept only if docTagIds[id] contains "t1" and docProducts[id]
     * contains "p2". A document with no id, or with no entry in the relevant map, is dropped
     * whenever that filter is set.
     */
    val filtered: List<J> get() {
        var result = allDocs
        status?.let { s -> result = result.filter { it["status"].text == s } }
        source?.let { s -> result = result.filter { it["source"].text == s } }
        visibility?.let { s -> result = result.filter { it["visibility"].text == s } }
        companyId?.let { cid ->
            result = result.filter { doc ->
                val id = doc["id"].text
                (id?.let { docCompanies[it] } ?: emptyList()).any { it.id == cid }
            }
        }
        contactId?.let { cid ->
            result = result.filter { doc ->
                val id = doc["id"].text
                (id?.let { docContacts[it] } ?: emptyList()).any { it.id == cid }
            }
        }
        tagId?.let { tid ->
            result = result.filter { doc ->
                val id = doc["id"].text
                // The comparison with true is needed because a missing map entry makes contains
                // evaluate to null.
                id?.let { docTagIds[it] }?.contains(tid) == true
            }
        }
        productId?.let { pid ->
            result = result.filter { doc ->
                val id = doc["id"].text
                id?.let { docProducts[it] }?.contains(pid) == true
            }
        }
        // A search of only whitespace is ignored. Otherwise the search is a case-insensitive
        // substring match against the title or the description.
        val s = search.trim().lowercase()
        if (s.isNotEmpty()) {
            result = result.filter { doc ->
                val title = (doc["title"].text ?: "").lowercase()
                val description = (doc["description"].text ?: "").lowercase()
                title.contains(s) || description.contains(s)
            }
        }
        val insensitive = String.CASE_INSENSITIVE_ORDER
        return result.sortedWith(TitleComparator(insensitive))
    }

    /**
     * Deduplicates companies across all documents by id, so a company linked to three documents
     * appears once. The entry kept for an id is the last one iterated, and the result is then
     * sorted by CompanyNameComparator.
     */
    fun getFilterCompanies(): List<CompanyInfo> {
        val seen = LinkedHashMap<String, CompanyInfo>()
        for (info in docCompanies.values.flatten()) seen[info.id] = info
        return seen.values.sortedWith(CompanyNameComparator(String.CASE_INSENSITIVE_ORDER))
    }

    /**
     * Same deduplication by id as getFilterCompanies, applied to contacts.
     */
    fun getFilterContacts(): List<ContactInfo> {
        val seen = LinkedHashMap<String, ContactInfo>()
        for (info in docContacts.values.flatten()) seen[info.id] = info
        return seen.values.sortedWith(ContactNameComparator(String.CASE_INSENSITIVE_ORDER))
    }

    suspend fun load() {
        try {
            // If any async query throws, coroutineScope cancels the others and rethrows to the
            // catch below. In that case none of the state assignments at the end run, and the
            // previous data stays in place.
            coroutineScope {
                val docsQ = async { loadDocs() }
                val tagsQ = async { loadTags() }
                val productsQ = async { loadProducts() }
                val recipientsQ = async { loadRecipients() }
                val auditQ = async { loadAudit() }
                val dTagsQ = async { loadDocTags() }
                val dCompaniesQ = async { loadDocCompanies() }
                val dContactsQ = async { loadDocContacts() }
                val dProductsQ = async { loadDocProducts() }
                val ownQ = async { loadOwn() }
                val docRows = docsQ.await()
                val tagRows = tagsQ.await()

                // names maps recipient id to name so the audit loop can resolve actors, which is
                // why recipients are processed before audit rows.
                val recipientMap = HashMap<String, FirstRecipient>()
                val names = HashMap<String, String>()
                val recRows = recipientsQ.await()
                for (r in recRows) {
                    val rid = r["id"].text
                    if (rid != null) {
                        val name = r["name"].text
                        if (name != null) names[rid] = name
                    }
                    val docId = r["document_id"].text
                    // Only the first row per document is stored; later recipients of the same
                    // document are ignored.
                    if (docId != null && !recipientMap.containsKey(docId)) {
                        recipientMap[docId] = FirstRecipient(
                            r["name"].text ?: "",
                            r["email"].text ?: "",
                            r["color"].text,
                        )
                    }
                }

                val activityMap = HashMap<String, Activity>()
                val sentDateMap = HashMap<String, Instant>()
                val auditRows = auditQ.await()
                for (a in auditRows) {
                    val docId = a["document_id"].text ?: continue
                    if (!activityMap.containsKey(docId)) {
                        val action = a["action"].text ?: ""
                        val recipientId = a["recipient_id"].text
                        val actor = recipientId?.let { names[it] }
                        val at = a["created_at"].date
                        activityMap[docId] = Activity(action, actor, at)
                    }
                    if (a["action"].text == "sent") {
                        a["created_at"].date?.let { sentDateMap[docId] = it }
                    }
                }

                // Doc-tag rows whose tag id is not among the loaded tags are skipped, so docTags
                // and docTagIds only reference known tags.
                val tagsById = tagRows.associateBy { it["id"].text }
                val docTagsMap = HashMap<String, MutableList<String>>()
                val docTagIdsMap = HashMap<String, MutableSet<String>>()
                val docTagRows = dTagsQ.await()
                for (ddt in docTagRows) {
                    val docId = ddt["document_id"].text ?: continue
                    val tagId = ddt["tag_id"].text ?: continue
                    val tag = tagsById[tagId] ?: continue
                    docTagsMap.getOrPut(docId) { mutableListOf() }.add(tag["name"].text ?: "")
                    docTagIdsMap.getOrPut(docId) { linkedSetOf() }.add(tagId)
                }

                val own = ownQ.await()
                val docCompaniesMap = HashMap<String, MutableList<CompanyInfo>>()
                val companyRows = dCompaniesQ.await()
                for (dc in companyRows) {
                    val docId = dc["document_id"].text ?: continue
                    // The joined company may come back as an array; its first entry is used.
                    var companyRaw = dc["companies"]
                    if (companyRaw.raw is JsonArray) companyRaw = companyRaw[0]
                    if (companyRaw.isNull) continue
                    val name = companyRaw["name"].text ?: ""
                    val domain = companyRaw["domain"].text
                    val companyId = companyRaw["id"].text ?: ""
                    val logo = companyRaw["logo_url"].text
                    // isSelf is computed from the company's name and domain by the own result
                    // loaded in parallel.
                    val isSelf = own.isOwn(name, domain)
                    docCompaniesMap.getOrPut(docId) { mutableListOf() }
                        .add(CompanyInfo(companyId, name, domain, logo, isSelf))
                }

                val docContactsMap = HashMap<String, MutableList<ContactInfo>>()
                val contactRows = dContactsQ.await()
                for (dc in contactRows) {
                    val docId = dc["document_id"].text ?: continue
                    var contactRaw = dc["contacts"]
                    // As with companies, an array-shaped join is reduced to its first entry before
                    // reading fields.
                    if (contactRaw.raw is JsonArray) contactRaw = contactRaw[0]
                    if (contactRaw.isNull) continue
                    val cid = contactRaw["id"].text ?: ""
                    val cname = contactRaw["name"].text ?: ""
                    val image = contactRaw["image_url"].text
                    docContactsMap.getOrPut(docId) { mutableListOf() }
                        .add(ContactInfo(cid, cname, image))
                }

                val docProductsMap = HashMap<String, MutableSet<String>>()
                val productRows = dProductsQ.await()
                for (dpr in productRows) {
                    val docId = dpr["document_id"].text ?: continue
                    val pid = dpr["product_id"].text ?: continue
                    docProductsMap.getOrPut(docId) { linkedSetOf() }.add(pid)
                }

                // The profiles query runs only when at least one document has an owner_id. If that
                // query fails, it is swallowed as an empty list, so senders fall back to "Unknown"
                // and the rest of the load does not fail.
                val ownerIds = docRows.mapNotNull { it["owner_id"].text }.distinct()
                val senderMap = HashMap<String, Sender>()
                if (ownerIds.isNotEmpty()) {
                    val profileRows = try {
                        CAPI.rows(Db.from("profiles").select("id, full_name, email, avatar_url").`in`("id", ownerIds))
                    } catch (error: Throwable) {
                        emptyList()
                    }
                    val profiles = profileRows.associateBy { it["id"].text }
                    // Senders are keyed by document id; every document gets an entry, and a
                    // document without an id is stored under the key "".
                    for (d in docRows) {
                        val ownerId = d["owner_id"].text
                        val profile = ownerId?.let { profiles[it] }
                        val id = d["id"].text ?: ""
                        // The name falls back from full_name to email to "Unknown", for example
                        // when the profile has no full_name but has an email.
                        val name = profile?.let { it["full_name"].text }
                            ?: profile?.let { it["email"].text }
                            ?: "Unknown"
                        val avatar = profile?.let { it["avatar_url"].text }
                        senderMap[id] = Sender(name, avatar)
                    }
                }

                // Assigned only after every query has succeeded, so observers never see maps from
                // one load mixed with documents from another.
                docs = docRows
                tags = tagRows
                products = productsQ.await()
                recipients = recipientMap
                activity = activityMap
                sentDate = sentDateMap
                senders = senderMap
                docTags = docTagsMap
                docTagIds = docTagIdsMap
                docCompanies = docCompaniesMap
                docContacts = docContactsMap
                docProducts = docProductsMap
                error = null
            }
        } catch (e: Exception) {
            // A failed reload keeps the documents already shown, and error is only set when
            // nothing has loaded yet.
            if (docs == null) {
                error = cMessage(e, "Couldn't load contracts.")
            }
        }
        // Runs after the main load whether or not it failed, and handles its own errors.
        loadReceived()
    }

    fun reloadLater() {
        // Fire-and-forget: the load runs in AppSession.scope, so it is not tied to the caller's
        // lifetime.
        AppSession.scope.launch { load() }
    }

    suspend fun loadReceived() {
        try {
            val res = CAPI.json("GET", "/api/documents/received")
            // Accepts either an object with a documents field or a bare response, reading the
            // array from whichever is present.
            val arr = (res["documents"].takeUnless { it.isNull } ?: res).array
            received = arr.map { r ->
                Received(
                    r["id"].text ?: "",
                    r["title"].text ?: "",
                    r["status"].text ?: "",
                    r["senderName"].text ?: "Unknown",
                    r["senderEmail"].text ?: "",
                    r["recipientStatus"].text ?: "",
                    r["signingToken"].text ?: "",
                    r["signedAt"].date,
                    r["createdAt"].date,
                )
            }
            receivedUnavailable = false
        } catch (e: Exception) {
            received = emptyList()
            receivedUnavailable = true
        }
    }

    fun delete(doc: J) {
        val id = doc["id"].text ?: return
        val status = doc["status"].text
        // Sent documents skip the undo flow and go straight to deleteSentDocument in the
        // background.
        if (status == "sent") {
            AppSession.scope.launch { deleteSentDocument(id, this@ContractsListStore) }
            return
        }
        // The id is hidden right away through allDocs. The first lambda removes it from
        // pendingDeletes to restore the document, and the second calls deleteDraft.
        pendingDeletes = pendingDeletes + id
        CUndo.run("Document deleted", {
            pendingDeletes = pendingDeletes - id
        }, {
            deleteDraft(doc, id, this@ContractsListStore)
        })
    }

    companion object {
        /**
         * A single shared instance, so every screen that uses it sees the same list and filter
         * state.
         */
        val shared = ContractsListStore()
    }
}
