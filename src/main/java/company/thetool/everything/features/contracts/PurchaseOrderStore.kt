/*
 * Holds the editable state of one purchase order or invoice as Compose state and keeps it in step
 * with the server. load fetches the row, hands non-draft order forms that have a document off
 * through redirectDocument, and only then fills the user, entities and settings. Later edits
 * mostly go through patch, which rewrites the local po first, records the value in saved, and
 * sends a PATCH in the background; commit uses saved to skip unchanged fields. Line items live in
 * their own list and are saved per line with a short debounce, and send waits for those pending
 * saves before posting. Flags such as isInvoice and locked are worked out from po on each read, so
 * they follow every local change.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Haptic
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The state and data of one order form. Every data call goes through `CAPI`. Views read
 *  `po` (the raw row JSON) and the derived flags; mutations patch optimistically and PATCH in. */
class PurchaseOrderStore(val id: String) {

    /**
     * A getter, so each launch uses whatever AppSession.scope holds at that moment rather than a
     * value captured at construction.
     */
    private val scope get() = AppSession.scope
    /**
     * The pending debounced theme save; updateTheme cancels it before starting another, so only
     * the last change in a burst is sent.
     */
    private var themeJob: Job? = null

    /**
     * The whole row as last loaded, then changed in place by patch and setLocalJson; both do
     * nothing while it is null.
     */
    var po: JsonObject? by mutableStateOf(null)
    var lineItems by mutableStateOf<List<J>>(emptyList())
    /**
     * Set by load when the row can't be fetched or the body isn't a JSON object.
     */
    var missing by mutableStateOf(false)
    /**
     * Set instead of po when the order has left draft, has a document_id and isn't an invoice; po
     * stays null in that case.
     */
    var redirectDocument by mutableStateOf<String?>(null)
    var products by mutableStateOf<List<J>>(emptyList())
    var options by mutableStateOf<List<ProductOption>>(emptyList())
    var productsLoaded by mutableStateOf(false)
    var entities by mutableStateOf<List<J>>(emptyList())
    var selectedEntity by mutableStateOf<String?>(null)
    var termsUrl by mutableStateOf("")
    var linkedDoc by mutableStateOf<J?>(null)
    var cc by mutableStateOf<List<J>>(emptyList())
    var me by mutableStateOf(CAPI.Me("", "", ""))
    var mercury by mutableStateOf<J?>(null)
    var sending by mutableStateOf(false)
    /**
     * Name of the action in progress ("mercury", "stripe" or "download") or null; each of those
     * actions clears it when it ends.
     */
    var busy by mutableStateOf<String?>(null)

    var linkedPerson by mutableStateOf<CPickedRecord?>(null)
    var linkedCompany by mutableStateOf<CPickedRecord?>(null)

    /** Last saved value per field; drives per-field dirty detection. */
    private val saved = mutableStateMapOf<String, JsonElement>()
    /**
     * Debounced line-item saves keyed by line id plus the sorted names of the changed fields, so
     * edits to different fields of one line don't cancel each other.
     */
    private val lineJobs = mutableMapOf<String, Job>()

    /**
     * Reads one key of po, passing null when po is null or lacks the key.
     */
    operator fun get(key: String): J = J(po?.get(key))
    val row: J get() = J(po)

    val isInvoice get() = this["doc_type"].text == "invoice"
    val status get() = this["status"].text ?: "draft"
    /**
     * Invoices lock only when cancelled; order forms also lock once signed, so a signed invoice
     * stays editable.
     */
    val locked get() = if (isInvoice) status == "cancelled" else status == "signed" || status == "cancelled"
    val currency get() = this["currency"].text ?: "USD"
    val defaultTitle get() = if (isInvoice) "Invoice" else "Order Form"

    /**
     * Local-only change: po is rebuilt with the key replaced, nothing is sent and saved is left
     * alone, so commit still sees the field as changed.
     */
    private fun setLocalJson(key: String, value: JsonElement) {
        val current = po ?: return
        po = JsonObject(current.toMutableMap().also { it[key] = value })
    }

    // ----- Load ------------------------------------------------------------

    suspend fun load() {
        try {
            // The cast gives null for any non-object body, which is handled like a missing row.
            val row = CAPI.json("GET", "/api/purchase-orders/$id").value as? JsonObject
            if (row == null) { missing = true; return }
            val json = J(row)
            val docId = json["document_id"].text
            // A sent or signed order form with a document opens as that document instead; invoices
            // and drafts are loaded here.
            if (json["status"].text != "draft" && docId != null
                && json["doc_type"].text != "invoice") {
                redirectDocument = docId
                return
            }
            po = row
            // Lines without sort_order count as 0. The sort is stable, so ties keep the server's
            // order.
            lineItems = json["line_items"].array.sortedWith(SortOrderComparator())
            // Seeds saved with every loaded value, so committing an untouched field sends nothing.
            row.forEach { (k, v) -> saved[k] = v }
        } catch (e: CAPI.Failure) {
            // A 404 marks the order missing; other failures do so only when no row was loaded
            // before, so a failed reload keeps the old row on screen.
            missing = e.status == 404 || po == null
            return
        } catch (e: Exception) {
            missing = (po == null)
            return
        }
        // Reached only after a successful load; coroutineScope waits for loadFromStore to finish
        // before entities are loaded.
        me = CAPI.me()
        coroutineScope {
            launch { loadFromStore(this@PurchaseOrderStore, this) }
        }
        loadEntities()
        // Any failure leaves mercury null, which makes canSendViaMercury false.
        mercury = runCatching { CAPI.json("GET", "/api/finance/mercury/settings") }.getOrNull()
    }

    private suspend fun loadEntities() {
        // Without a workspace_id no entities load and the list stays empty.
        val workspaceId = this["workspace_id"].text ?: return
        val rows = runCatching {
            CAPI.rows(Db.from("workspace_entities").select("*")
                .eq("workspace_id", workspaceId).order("sort_order").order("created_at"))
        }.getOrNull() ?: emptyList()
        entities = rows
        val def = rows.firstOrNull { it["is_default"].bool }
        if (def != null) {
            selectedEntity = def["id"].text
            termsUrl = def["terms_url"].text ?: ""
            // Seller fields from the default entity, plus its bank details on invoices when bank()
            // finds at least one value.
            val fields = sellerFields(def) + (
                if (isInvoice && hasBank(def["bank_details"])) mapOf("payment_bank_details" to def["bank_details"].value) else emptyMap())
            // Only fills blanks: a field is sent when the entity has a value and the order's field
            // has no text and isn't an object. For example, an order already holding
            // seller_company keeps it, while a null seller_tax_id takes the entity's.
            patch(fields.filter { (k, v) ->
                v != null && this[k].text == null && this[k].value !is JsonObject }.mapValues { it.value!! })
        }
    }

    fun entityLabel(e: J): String =
        e["name"].text ?: e["legal_company_name"].text ?: "Untitled entity"

    // ----- Patches ---------------------------------------------------------

    fun patch(values: Map<String, Any?>) {
        // An empty map or an unloaded order sends nothing.
        if (values.isEmpty() || po == null) return
        val current = po!!.toMutableMap()
        values.forEach { (k, v) ->
            val legible = AppJson.encodeAny(v)
            current[k] = legible; saved[k] = legible
        }
        po = JsonObject(current)
        // The local row keeps the new values even when the request fails; only a toast reports it.
        scope.launch {
            try { CAPI.json("PATCH", "/api/purchase-orders/$id", values) }
            catch (e: Exception) { CToasts.show("Failed to save", true) }
        }
    }

    /** Save an empty-able text field on commit; null clears it. */
    fun commit(key: String) {
        // Reads the current local text, which setLocal may have changed without saving. For
        // example, "  Net 30 " becomes "Net 30" and "   " becomes JsonNull.
        val trimmed = (this[key].string ?: "").trim()
        val value: JsonElement = if (trimmed.isEmpty()) JsonNull else JsonPrimitive(trimmed)
        // A key missing from saved counts as null, so clearing a field that was never set sends
        // nothing.
        if ((saved[key] ?: JsonNull) == value) return
        // An empty string is sent as null, clearing the field on the server.
        patch(mapOf(key to trimmed.ifEmpty { null }))
    }

    fun setLocal(key: String, value: String) = setLocalJson(key, JsonPrimitive(value))

    /**
     * Rebuilt from the row on each read, so it shows local theme changes before they are saved.
     */
    val theme: POTheme get() = POTheme.from(this["theme"])
    fun updateTheme(change: (POTheme) -> POTheme) {
        val dict = change(theme).dict
        // The theme applies locally at once; the save waits 350 ms and a newer change cancels it,
        // so quick tweaks send one PATCH with the last value.
        setLocalJson("theme", AppJson.encodeAny(dict))
        themeJob?.cancel()
        themeJob = scope.launch { delay(350); patch(mapOf("theme" to dict)) }
    }

    fun commitBank(key: String, value: String) {
        val bank = bank(this["payment_bank_details"]).toMutableMap()
        val trimmed = value.trim()
        // A missing key and an empty value count the same, so clearing an absent key sends
        // nothing.
        if ((bank[key] ?: "") == trimmed) return
        if (trimmed.isEmpty()) bank.remove(key) else bank[key] = trimmed
        // Removing the last key sends null rather than an empty object.
        patch(mapOf("payment_bank_details" to bank.ifEmpty { null }))
    }

    // ----- Buyer links -----------------------------------------------------

    fun applyPerson(r: CPickedRecord) {
        // Copies the contact's and company's details over whatever the order holds, unlike
        // linkPerson and linkCompany, which only fill blanks.
        val contact = r.row
        val company = contact["company"].takeIf { !it.isNull }
        val fields = mutableMapOf<String, Any?>("buyer_contact_id" to r.id)
        contact["name"].text?.let { fields["buyer_name"] = it }
        contact["email"].text?.let { fields["buyer_email"] = it }
        if (company != null) {
            company["name"].text?.let { fields["buyer_company"] = it }
            (company["billing_address"].text ?: company["headquarters"].text)?.let { fields["buyer_address"] = it }
            fields["buyer_company_id"] = company["id"].text
        }
        (contact["phone"].text ?: company?.get("phone_number")?.text)?.let { fields["buyer_phone"] = it }
        patch(fields)
        linkedPerson = r
        if (company != null) linkedCompany = CPickedRecord(company["id"].text ?: "", company["name"].text ?: "Company",
            domain = company["domain"].text, row = company)
    }

    /**
     * Links the contact without copying any of their details onto the order.
     */
    fun linkPerson(r: CPickedRecord) {
        val fields = mutableMapOf<String, Any?>("buyer_contact_id" to r.id)
        val company = r.row["company"]
        // The contact's company is linked only when the order has no company yet, so an existing
        // company link is kept.
        if (this["buyer_company_id"].text == null && !company.isNull) {
            fields["buyer_company_id"] = company["id"].text
            linkedCompany = CPickedRecord(company["id"].text ?: "", company["name"].text ?: "Company",
                row = company)
        }
        linkedPerson = r
        patch(fields)
    }

    fun linkCompany(r: CPickedRecord) {
        val company = r.row
        val fields = mutableMapOf<String, Any?>("buyer_company_id" to r.id)
        // Name and address are copied only into empty fields.
        if (this["buyer_company"].text == null) company["name"].text?.let { fields["buyer_company"] = it }
        if (this["buyer_address"].text == null)
            (company["billing_address"].text ?: company["headquarters"].text)?.let { fields["buyer_address"] = it }
        linkedCompany = r
        patch(fields)
    }

    /**
     * Clears only the link ids; the buyer name, email and other copied fields stay on the order.
     */
    fun unlinkPerson() { linkedPerson = null; patch(mapOf("buyer_contact_id" to null)) }
    fun unlinkCompany() { linkedCompany = null; patch(mapOf("buyer_company_id" to null)) }

    /**
     * Rebuilds linkedPerson and linkedCompany from the stored ids; a failed or empty lookup leaves
     * the current value.
     */
    suspend fun hydrateLinks() {
        if (po == null) return
        this["buyer_contact_id"].text?.let { contactId ->
            runCatching {
                CAPI.rows(Db.from("contacts").select("id, name, email, image_url")
                    .eq("id", contactId).limit(1)).firstOrNull()
            }.getOrNull()?.let {
                linkedPerson = CPickedRecord(it["id"].text ?: contactId,
                    it["name"].text ?: it["email"].text ?: "Contact",
                    subtitle = it["email"].text, imageUrl = it["image_url"].text, row = it)
            }
        }
        this["buyer_company_id"].text?.let { companyId ->
            runCatching {
                CAPI.rows(Db.from("companies").select("id, name, logo_url, domain")
                    .eq("id", companyId).limit(1)).firstOrNull()
            }.getOrNull()?.let {
                linkedCompany = CPickedRecord(it["id"].text ?: companyId, it["name"].text ?: "Company",
                    domain = it["domain"].text, row = it)
            }
        }
    }

    // ----- Entity + seller + terms -----------------------------------------

    fun applyEntity(e: J) {
        // Unlike the default entity in loadEntities, a chosen entity overwrites the seller fields,
        // and any it lacks are sent as null and cleared. Its terms_copy, when present, also
        // replaces the terms.
        selectedEntity = e["id"].text
        termsUrl = e["terms_url"].text ?: ""
        val fields = sellerFields(e).toMutableMap<String, Any?>()
        e["terms_copy"].text?.let { fields["terms_and_conditions"] = it }
        if (isInvoice && hasBank(e["bank_details"])) fields["payment_bank_details"] = e["bank_details"].value
        patch(fields)
    }

    /**
     * Saves the URL on the entity row, not the order; a blank URL is stored as null.
     */
    fun saveTermsUrl() {
        val entity = selectedEntity ?: return
        val url = termsUrl.trim()
        scope.launch {
            runCatching { CAPI.update("workspace_entities", entity,
                mapOf("terms_url" to url.ifEmpty { null })) }
                .onFailure { CToasts.show("Couldn't save terms URL", true) }
        }
    }

    fun saveTermsToEntity() {
        // Without a selected entity only a toast is shown.
        val entity = selectedEntity ?: run { CToasts.show("Pick an entity first.", true); return }
        scope.launch { saveTermsToEntityRemote(entity, this@PurchaseOrderStore) }
    }

    fun useStockTerms() {
        val url = this["seller_company"].text
        // Replaces the order's terms with stock text built from seller_company and the trimmed
        // terms URL, which is null when blank.
        patch(mapOf("terms_and_conditions" to POCopy.stockTerms(url, termsUrl.trim().ifEmpty { null })))
    }

    // ----- Signers ---------------------------------------------------------

    data class Signer(val id: String, val side: String, val name: String? = null, val email: String? = null, val title: String? = null) {
        /**
         * The shape written to the signers array; null parts are kept as null.
         */
        val dict: Map<String, Any?> get() = mapOf("id" to id, "side" to side, "name" to name, "email" to email, "title" to title)
    }

    val signers: List<Signer>
        get() {
            if (po == null) return emptyList()
            // Null entries are skipped; a missing side defaults to buyer, and a missing id gets a
            // new random one on every read.
            val fromDoc = this["signers"].array
                .filter { !it.isNull }
                .map { s -> Signer(s["id"].text ?: UUID.randomUUID().toString(),
                    s["side"].text ?: "buyer", s["name"].text, s["email"].text, s["title"].text) }
            if (fromDoc.isNotEmpty()) return fromDoc
            // With no stored signers, two defaults are built from the seller and buyer fields;
            // they are saved only when addSigner or removeSigner writes the list.
            return listOf(
                Signer("seller-default", "seller",
                    this["seller_name"].text ?: this["seller_company"].text, this["seller_email"].text),
                Signer("buyer-default", "buyer",
                    this["buyer_name"].text ?: this["buyer_company"].text, this["buyer_email"].text)
            )
        }

    fun addSigner(side: String, name: String, email: String) {
        // Duplicates are matched by email, ignoring case; a blank email skips the check, so
        // several signers without email can be added.
        if (email.isNotEmpty() && signers.any { (it.email ?: "").equals(email, ignoreCase = true) }) return
        // Built on signers, so the first add on an order with no stored signers also saves the two
        // defaults.
        val next = signers + Signer(UUID.randomUUID().toString().lowercase(),
            side, name.trim().ifEmpty { null }, email.trim().ifEmpty { null })
        patch(mapOf("signers" to next.map { it.dict }))
    }

    fun removeSigner(s: Signer) {
        // Writes the whole remaining list, so removing one default saves the other.
        patch(mapOf("signers" to signers.filter { it.id != s.id }.map { it.dict }))
    }

    // ----- Line items ------------------------------------------------------

    fun addLine(option: ProductOption) {
        // Does nothing when the option's product isn't among the loaded products.
        val product = products.firstOrNull { it["id"].text == option.productId } ?: return
        // The option's name, unit and price are written onto the line itself.
        val snapshot = option.lineFields
        scope.launch {
            try {
                // Added with quantity 1, no discount and sort_order equal to the current count, so
                // with 3 lines it gets 3 and sorts last.
                val inserted = CAPI.insert("purchase_order_line_items", mapOf(
                    "purchase_order_id" to id, "product_id" to option.productId,
                    "quantity" to 1, "discount_type" to "none", "discount_value" to 0,
                    "sort_order" to lineItems.size, "unit_price" to snapshot.unitPrice,
                    "name" to snapshot.name, "unit" to snapshot.unit))
                // The line appears locally only after the insert returns, with the product row
                // attached under "product".
                lineItems = lineItems + J(JsonObject(inserted.jsonObject.toMutableMap().also { it["product"] = product.jsonObject }))
                Haptic.success()
            } catch (e: Exception) { CToasts.show("Failed to add product", true) }
        }
    }

    fun removeLine(line: J) {
        val lineId = line["id"].text ?: return
        // Removed locally first; the delete runs in the background.
        lineItems = lineItems.filter { it["id"].text != lineId }
        scope.launch { deleteLineRemote(lineId) }
    }

    fun updateLine(lineId: String, values: Map<String, Any?>, immediate: Boolean = false) {
        // The matching line takes the new values at once.
        lineItems = lineItems.map { l ->
            if (l["id"].text != lineId) l
            else J(JsonObject(l.jsonObject.toMutableMap().also { m ->
                values.forEach { (k, v) -> m[k] = AppJson.encodeAny(v) }
            }))
        }
        // For example, line "a1" with keys quantity and unit_price gives "a1quantityunit_price".
        val key = lineId + values.keys.sorted().joinToString("")
        lineJobs[key]?.cancel()
        // A newer edit to the same line and fields cancels the pending save; only the latest
        // values go out, after 200 ms or at once when immediate.
        lineJobs[key] = scope.launch {
            if (!immediate) delay(200)
            try { CAPI.update("purchase_order_line_items", lineId, values) }
            catch (e: Exception) { CToasts.show("Failed to save line item", true) }
        }
    }

    // ----- Totals + actions ------------------------------------------------

    val totals: POTotals get() = POTotals.of(lineItems, this["tax_rate"].double ?: 0.0)

    /** Sends the invoice, or sends the order form for signature and hands on its document id. */
    fun send(onSentContract: (String) -> Unit) {
        if (po == null) return
        if (!isInvoice) {
            // Checked on signers, so the default pair counts; an email only needs to contain "@".
            if (signers.none { (it.email ?: "").contains("@") }) {
                CToasts.show("Add at least one signer with an email before sending for signature.", true); return
            }
        } else if (!(this["buyer_email"].text ?: "").contains("@")) {
            CToasts.show("Add the customer\u2019s email (Bill to) before sending the invoice.", true); return
        }
        if (lineItems.isEmpty()) { CToasts.show("Add at least one product before sending.", true); return }
        // Read before sending, to choose between the "sent" and "re-sent" toast.
        val wasSent = status == "sent"
        sending = true
        scope.launch {
            try {
                // A line's edit still waiting out its debounce is saved first, so the sent form has it.
                lineJobs.values.toList().joinAll()
                val body = CAPI.json("POST", "/api/purchase-orders/$id/send", emptyMap<String, Any>())
                if (isInvoice) {
                    CToasts.show(if (wasSent) "Invoice re-sent" else "Invoice sent")
                    setLocalJson("status", JsonPrimitive("sent"))
                } else {
                    CToasts.show("Sent for signature")
                    // Falls back to the row's document_id; with neither, the order is reloaded,
                    // and load redirects if the row now has one.
                    val docId = body["document_id"].text ?: this@PurchaseOrderStore["document_id"].text
                    if (docId != null) onSentContract(docId) else load()
                }
                ContractsListStore.shared.reloadLater()
            } catch (e: Exception) { CToasts.error(e, "Failed to send") }
            // Cleared after both success and failure.
            sending = false
        }
    }

    /**
     * True only when the settings say connected and access.sendInvoices is true.
     */
    val canSendViaMercury get() = mercury?.let {
        it["connected"].bool && (it["access"])["sendInvoices"].bool } ?: false

    fun sendViaMercury() {
        if (po == null) return
        if (!(this["buyer_email"].text ?: "").contains("@")) {
            CToasts.show("Add the customer\u2019s email (Bill to) before sending the invoice.", true); return
        }
        if (lineItems.isEmpty()) { CToasts.show("Add at least one product before sending.", true); return }
        busy = "mercury"
        scope.launch {
            try {
                val resp = CAPI.json("POST", "/api/purchase-orders/$id/mercury", emptyMap<String, Any>())
                val invoice = resp["invoice"]
                // The returned invoice values are stored only locally, not through patch; a
                // missing value becomes JSON null.
                setLocalJson("status", JsonPrimitive("sent"))
                setLocalJson("mercury_invoice_id", invoice["mercuryInvoiceId"].value ?: JsonNull)
                setLocalJson("mercury_invoice_number", invoice["number"].value ?: JsonNull)
                setLocalJson("mercury_invoice_status", invoice["status"].value ?: JsonNull)
                // A warning in the response replaces the success message.
                CToasts.show(resp["warning"].text ?: "Sent through Mercury")
            } catch (e: Exception) { CToasts.error(e, "Mercury did not accept the invoice") }
            busy = null
        }
    }

    fun generatePaymentLink() {
        busy = "stripe"
        scope.launch {
            try {
                val resp = CAPI.json("POST", "/api/purchase-orders/$id/payment-link")
                // The link is also recorded in saved, so it counts as already saved.
                resp["url"].text?.let { setLocalJson("payment_checkout_link", JsonPrimitive(it)); saved["payment_checkout_link"] = JsonPrimitive(it) }
                CToasts.show("Stripe payment link created")
            } catch (e: Exception) { CToasts.error(e, "Failed to generate payment link") }
            busy = null
        }
    }

    /** The PDF download bytes, or null when the download failed. */
    suspend fun downloadPdf(): ByteArray? {
        busy = "download"
        // busy is cleared in finally, on every path.
        return try { CAPI.bytes("/api/purchase-orders/$id/pdf?download=1") }
        catch (e: Exception) { CToasts.error(e, "Download failed"); null }
        finally { busy = null }
    }

    // ----- Bank / statics --------------------------------------------------

    companion object {
        /**
         * Builds up to three address lines: street, then "city, state, zip" from whichever parts
         * exist, then country. For example, only a city "Austin" and zip "78701" give "Austin,
         * 78701". Parts the entity lacks are returned as null values.
         */
        fun sellerFields(e: J): Map<String, Any?> {
            val address = listOfNotNull(
                e["address_street"].text,
                listOfNotNull(e["address_city"].text, e["address_state"].text, e["address_zip"].text)
                    .joinToString(", ").ifBlank { null },
                e["address_country"].text
            ).joinToString("\n")
            return mapOf(
                "seller_company" to e["legal_company_name"].text,
                "seller_name" to e["billing_contact_name"].text,
                "seller_address" to address.ifEmpty { null },
                "seller_tax_id" to e["tax_id"].text,
                "seller_email" to e["billing_contact_email"].text,
                "seller_phone" to e["phone"].text,
                "seller_website" to e["website"].text,
                "seller_logo_url" to e["logo_url"].text
            )
        }

        fun bank(value: J): Map<String, String> {
            // A plain string becomes a single "notes" entry; an object keeps only entries that
            // have a text value.
            if (value.value is JsonPrimitive) return value.text?.let { mapOf("notes" to it) } ?: emptyMap()
            return value.obj.mapNotNull { (k, v) -> v.text?.let { k to it } }.toMap()
        }

        fun hasBank(value: J) = bank(value).isNotEmpty()

        data class BankKey(val key: String, val label: String, val placeholder: String)

        /**
         * Fields offered for bank details: key is the name in the details object, while label and
         * placeholder are display text.
         */
        val bankKeys = listOf(
            BankKey("bank_name", "Bank name", "Bank Hapoalim B.M."),
            BankKey("account_name", "Account name", "Acme Ltd"),
            BankKey("account_number", "Account number", "000-000000"),
            BankKey("iban", "IBAN", "XX00-0000-0000-0000-0000-000"),
            BankKey("swift", "SWIFT / BIC", "POALILIT"),
            BankKey("remit_to", "Remit to", "billing@acme.example"),
            BankKey("remit_address", "Address", "1 Example Road, Springfield 00000")
        )
    }
}
