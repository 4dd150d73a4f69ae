/*
 * Loads and drives a contract's detail screen. A loader fills a set of MutableState holders that
 * the screen, its cards and the action functions all share. The actions start network calls on the
 * scope they are given, then reload those holders or patch a list and put it back if the call
 * fails. busy holds a key for the running action ("send", "download", "invoice", a recipient id or
 * "all"), so the UI can mark that action. The card composables build card objects from the shared
 * states and render them. The file also has the tag picker and the person and company picker,
 * which write link rows and pass the new lists back through callbacks.
 */
package company.thetool.everything.features.contracts

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Loader2
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// ---- loading --------------------------------------------------------------------------------

/**
 * Loads document [id] with its recipients, audit trail, CC list, tags, linked people and
 * companies. A missing row sets [missing]; a draft order form (or an invoice) behind the document
 * sets [redirectPO] to that order.
 */
suspend fun loadContractDetailScreenState(
    id: String,
    missing: MutableState<Boolean>,
    redirectPO: MutableState<String?>,
    doc: MutableState<J?>,
    po: MutableState<J?>,
    recipients: MutableState<List<J>>,
    audit: MutableState<List<J>>,
    cc: MutableState<List<J>>,
    tags: MutableState<List<J>>,
    contacts: MutableState<List<J>>,
    companies: MutableState<List<J>>,
    customer: MutableState<J?>,
    myEmail: MutableState<String>,
    editingField: MutableState<String?>,
    title: MutableState<String>,
    descriptionText: MutableState<String>,
    signingOrigin: MutableState<String>,
) {
    try {
        // Takes the first row matching the id, or null when there is none.
        val row = CAPI.rows(Db.from("documents").select("*").eq("id", id)).firstOrNull()
        // A missing row sets only missing. Every other holder keeps its value.
        if (row == null) { missing.value = true; return }
        // If the order lookup fails, runCatching treats it as no order, so the document still
        // loads.
        val order = runCatching { CAPI.rows(Db.from("purchase_orders").select("*").eq("document_id", id)).firstOrNull() }.getOrNull()
        // Returns before filling any other state. The screen gets only the order id to go to.
        if (order != null && (order["status"].text == "draft" || order["doc_type"].text == "invoice")) {
            redirectPO.value = order["id"].text
            return
        }
        // coroutineScope waits for any child coroutines the tag loader starts, so tagLinks is
        // complete here.
        val tagLinks = coroutineScope { LoadDocumentTags(id)(this) }
        // Each link row carries the joined record under "companies" or "contacts". Rows where that
        // value is null are dropped, so only records that came back are shown.
        val linkedCompanies = documentCompaniesQuery(id).mapNotNull { it["companies"].takeUnless { c -> c.isNull } }
        val linkedContacts = documentContactsQuery(id).mapNotNull { it["contacts"].takeUnless { c -> c.isNull } }
        recipients.value = recipientsQuery(id)
        audit.value = auditLogsQuery(id)
        cc.value = LoadCcRecipients(id)
        tags.value = tagLinks.mapNotNull { it["tags"].takeUnless { t -> t.isNull } }
        companies.value = linkedCompanies
        contacts.value = linkedContacts
        // The customer is the first linked company with a non-null name, or null when none has
        // one.
        customer.value = linkedCompanies.firstOrNull { !it["name"].isNull }
        po.value = order
        myEmail.value = CAPI.me().email
        signingOrigin.value = CShareOrigin.signing()
        // A field being edited keeps its typed text.
        if (editingField.value != "title") title.value = row["title"].text ?: ""
        if (editingField.value != "description") descriptionText.value = row["description"].text ?: ""
        // doc is assigned last, after every other holder has been filled.
        missing.value = false
        doc.value = row
    } catch (e: Exception) {
        // missing is set only when nothing was loaded before. A failed reload keeps showing the
        // earlier document with a toast.
        if (doc.value == null) missing.value = true
        CToasts.error(e, "Couldn't load the contract")
    }
}

/** Reloads the detail screen's state (the actions call it after a change). */
suspend fun load(
    id: String, missing: MutableState<Boolean>, redirectPO: MutableState<String?>, doc: MutableState<J?>,
    po: MutableState<J?>, recipients: MutableState<List<J>>, audit: MutableState<List<J>>, cc: MutableState<List<J>>,
    tags: MutableState<List<J>>, contacts: MutableState<List<J>>, companies: MutableState<List<J>>,
    customer: MutableState<J?>, myEmail: MutableState<String>, editingField: MutableState<String?>,
    title: MutableState<String>, descriptionText: MutableState<String>, signingOrigin: MutableState<String>,
) = loadContractDetailScreen(id, missing, redirectPO, doc, po, recipients, audit, cc, tags, contacts, companies,
    customer, myEmail, editingField, title, descriptionText, signingOrigin)

// ---- actions --------------------------------------------------------------------------------

/** Sends (or resends) the document to its recipients, then reloads. */
fun send(
    scope: CoroutineScope, busy: MutableState<String?>, id: String, missing: MutableState<Boolean>,
    redirectPO: MutableState<String?>, doc: MutableState<J?>, po: MutableState<J?>, recipients: MutableState<List<J>>,
    audit: MutableState<List<J>>, cc: MutableState<List<J>>, tags: MutableState<List<J>>, contacts: MutableState<List<J>>,
    companies: MutableState<List<J>>, customer: MutableState<J?>, myEmail: MutableState<String>,
    editingField: MutableState<String?>, title: MutableState<String>, descriptionText: MutableState<String>,
    signingOrigin: MutableState<String>,
) {
    // busy is set before the launch, so the send button shows busy at once. It is cleared after
    // the try/catch whether the send worked or not.
    busy.value = "send"
    scope.launch {
        try {
            // After the send, the screen state is reloaded and the contracts list is asked to
            // reload.
            CAPI.json("POST", "/api/documents/$id/send")
            CToasts.show("Sent for signature")
            load(id, missing, redirectPO, doc, po, recipients, audit, cc, tags, contacts, companies, customer, myEmail,
                editingField, title, descriptionText, signingOrigin)
            ContractsListStore.shared.reloadLater()
        } catch (e: Exception) {
            CToasts.error(e, "Failed to send")
        }
        busy.value = null
    }
}

/** Reminds recipient [recipientId], or every unsigned recipient when null. */
fun remind(scope: CoroutineScope, busy: MutableState<String?>, id: String, recipientId: String?) {
    // The key is the recipient's id for one reminder and "all" for everyone, so only the matching
    // button shows busy.
    busy.value = recipientId ?: "all"
    scope.launch {
        try {
            // Only recipient_id is sent when a recipient is given. Otherwise the body is an empty
            // map.
            CAPI.json("POST", "/api/documents/$id/remind", recipientId?.let { mapOf("recipient_id" to it) } ?: emptyMap<String, Any?>())
            CToasts.show(if (recipientId == null) "Reminders sent" else "Reminder sent")
        } catch (e: Exception) {
            CToasts.error(e, "Failed to send reminder")
        }
        busy.value = null
    }
}

/** Saves the signed document and/or the audit certificate ([kinds]: "signed", "certificate"). */
fun download(scope: CoroutineScope, doc: MutableState<J?>, busy: MutableState<String?>, id: String, context: Context, kinds: List<String>) {
    // The title names the saved files, e.g. "Lease-signed.pdf" and "Lease-certificate.pdf". A
    // document without a title uses "document".
    val title = doc.value?.get("title")?.text ?: "document"
    busy.value = "download"
    scope.launch {
        // Kinds run in order, and a failed one shows a toast before the next is tried. Any kind
        // other than "signed" fetches the certificate endpoint.
        for (kind in kinds) {
            try {
                val bytes = CAPI.bytes("/api/documents/$id/${if (kind == "signed") "download" else "certificate"}")
                CFiles.saveAndOpen(context, "$title-$kind.pdf", bytes)
            } catch (e: Exception) {
                CToasts.error(e, "Download failed")
            }
        }
        busy.value = null
    }
}

/** Creates an invoice through [path] and opens it. */
fun generateInvoice(scope: CoroutineScope, busy: MutableState<String?>, nav: AppNav, path: String, externalDoc: Boolean) {
    busy.value = "invoice"
    scope.launch {
        try {
            val res = CAPI.json("POST", path)
            // The new id is looked for at the top level, then under purchase_order, then under
            // invoice, and the first non-null wins. If none is found, the toast still shows but
            // nothing opens.
            val invoiceId = res["id"].text ?: res["purchase_order"]["id"].text ?: res["invoice"]["id"].text
            CToasts.show("Invoice created")
            if (invoiceId != null) nav.open("/purchase-orders/$invoiceId")
        } catch (e: Exception) {
            // The message depends on externalDoc: "Couldn't read the contract" when it is true,
            // otherwise "Failed to create invoice".
            CToasts.error(e, if (externalDoc) "Couldn't read the contract" else "Failed to create invoice")
        }
        busy.value = null
    }
}

/** Asks before deleting the document; once deleted the screen closes. */
fun askDelete(
    nav: AppNav, scope: CoroutineScope, id: String, missing: MutableState<Boolean>, redirectPO: MutableState<String?>,
    doc: MutableState<J?>, po: MutableState<J?>, recipients: MutableState<List<J>>, audit: MutableState<List<J>>,
    cc: MutableState<List<J>>, tags: MutableState<List<J>>, contacts: MutableState<List<J>>,
    companies: MutableState<List<J>>, customer: MutableState<J?>, myEmail: MutableState<String>,
    editingField: MutableState<String?>, title: MutableState<String>, descriptionText: MutableState<String>,
    signingOrigin: MutableState<String>, confirm: MutableState<CConfirm?>, d: J,
) {
    // Puts a dialog model in confirm. Its action runs the deletion, and a missing title shows as
    // "Untitled".
    confirm.value = CConfirm("Delete contract?", "\u201c${d["title"].text ?: "Untitled"}\u201d will be deleted for everyone.", "Delete") {
        scope.launch {
            try {
                // The stored file goes first, and only when file_path is set. If that removal
                // throws, the row is not deleted.
                d["file_path"].text?.let { CAPI.storageRemove("documents", listOf(it)) }
                CAPI.delete("documents", id)
                ContractsListStore.shared.reloadLater()
                CToasts.show("Document deleted")
                // Leaves the screen only after both the storage removal and the row delete
                // succeed.
                nav.back()
            } catch (e: Exception) {
                CToasts.error(e, "Failed to delete document")
            }
        }
    }
}

/** Asks before removing recipient [r] from the document. */
fun askRemove(
    scope: CoroutineScope, id: String, missing: MutableState<Boolean>, redirectPO: MutableState<String?>,
    doc: MutableState<J?>, po: MutableState<J?>, recipients: MutableState<List<J>>, audit: MutableState<List<J>>,
    cc: MutableState<List<J>>, tags: MutableState<List<J>>, contacts: MutableState<List<J>>,
    companies: MutableState<List<J>>, customer: MutableState<J?>, myEmail: MutableState<String>,
    editingField: MutableState<String?>, title: MutableState<String>, descriptionText: MutableState<String>,
    signingOrigin: MutableState<String>, confirm: MutableState<CConfirm?>, r: J,
) {
    // The dialog names the recipient by name, then by email, then as "this recipient".
    val name = r["name"].text ?: r["email"].text ?: "this recipient"
    confirm.value = CConfirm("Remove recipient?", "$name will no longer be able to sign.", "Remove") {
        scope.launch {
            performRemoveRecipient(id, r, name, missing, redirectPO, doc, po, recipients, audit, cc, tags, contacts,
                companies, customer, myEmail, editingField, title, descriptionText, signingOrigin)
        }
    }
}

/** Copies [text] and marks [recipientId] as copied for a moment. */
fun copyContractRecipient(
    context: Context, text: String, recipientId: String, json: kotlinx.serialization.json.JsonElement,
    scope: CoroutineScope, copied: MutableState<String?>, busy: MutableState<String?>,
) {
    // Copies the text and shows a toast naming the recipient from the given JSON. The copied mark
    // is then cleared in a coroutine on scope.
    CFiles.copy(context, text)
    copied.value = recipientId
    CToasts.show("Signing link copied for ${J(json)["name"].text ?: "recipient"}")
    scope.launch { clearCopiedRecipient(recipientId, copied) }
}

/** Unlinks tag [t] from the document. */
fun removeTag(scope: CoroutineScope, documentId: String, onTags: (List<J>) -> Unit, tags: List<J>, t: J) {
    // A tag without an id does nothing. Otherwise the list is shortened before the delete. On
    // failure the original tags list is passed back, so the chip reappears.
    val tagId = t["id"].text ?: return
    onTags(tags.filter { it["id"].text != tagId })
    scope.launch {
        try {
            // Matching on both ids deletes only this document's link, not the tag itself.
            CAPI.rows(Db.from("document_tags").delete().eq("document_id", documentId).eq("tag_id", tagId))
        } catch (e: Exception) {
            onTags(tags)
            CToasts.error(e, "Failed to remove tag")
        }
    }
}

/** Unlinks [row] ([column] its id) from the document through link [table]. */
fun contractAssociationsCardUnlink(
    scope: CoroutineScope, documentId: String, table: String, column: String, row: J, list: List<J>,
    onList: (List<J>) -> Unit, failure: String,
) {
    // Same optimistic pattern as removeTag for any link table, e.g. table "document_contacts" with
    // column "contact_id". A failure restores list and shows failure as the toast.
    val rowId = row["id"].text ?: return
    onList(list.filter { it["id"].text != rowId })
    scope.launch {
        try {
            CAPI.rows(Db.from(table).delete().eq("document_id", documentId).eq(column, rowId))
        } catch (e: Exception) {
            onList(list)
            CToasts.error(e, failure)
        }
    }
}

// ---- cards ----------------------------------------------------------------------------------

@Composable
internal fun LazyItemScope.SigningLinkCard(nav: AppNav, token: String) = with(SignatureNeededItem(nav, token)) { Content() }

/**
 * Writes one column per save and replaces doc with the row CAPI.update returns. The contracts list
 * is then asked to reload.
 */
@Composable
internal fun LazyItemScope.ContractHeaderCard(
    scope: CoroutineScope, id: String, d: J, external: Boolean, customer: MutableState<J?>, title: MutableState<String>,
    editingField: MutableState<String?>, doc: MutableState<J?>, descriptionText: MutableState<String>, status: String,
) = ContractDetailItemContent(
    id, d, external, status,
    saveField = { field, value ->
        // The app's scope, so that a save started as the page is left outlives it.
        AppSession.scope.launch {
            try {
                // The returned row replaces the whole doc, so the screen shows the saved value.
                doc.value = CAPI.update("documents", id, mapOf(field to value))
                ContractsListStore.shared.reloadLater()
            } catch (e: Exception) {
                CToasts.error(e, "Failed to save")
            }
        }
    },
    customer, title, descriptionText, editingField,
)

/**
 * Forwards the shared states to RecipientChipsItem, which draws the action buttons.
 */
@Composable
internal fun LazyItemScope.ContractActionsCard(
    recipients: MutableState<List<J>>, external: Boolean, status: String, nav: AppNav, id: String, scope: CoroutineScope,
    context: Context, d: J, busy: MutableState<String?>, missing: MutableState<Boolean>, redirectPO: MutableState<String?>,
    doc: MutableState<J?>, po: MutableState<J?>, audit: MutableState<List<J>>, cc: MutableState<List<J>>,
    tags: MutableState<List<J>>, contacts: MutableState<List<J>>, companies: MutableState<List<J>>,
    customer: MutableState<J?>, myEmail: MutableState<String>, editingField: MutableState<String?>,
    title: MutableState<String>, descriptionText: MutableState<String>, signingOrigin: MutableState<String>,
    confirm: MutableState<CConfirm?>,
) = RecipientChipsItem(external, status, nav, id, scope, context, d, recipients, busy, missing, redirectPO, doc, po, audit,
    cc, tags, contacts, companies, customer, myEmail, editingField, title, descriptionText, signingOrigin, confirm)

@Composable
internal fun LazyItemScope.ContractAttachmentsCard(
    id: String, tags: MutableState<List<J>>, contacts: MutableState<List<J>>, companies: MutableState<List<J>>,
) = ContractAssociationsItem(id, tags, contacts, companies)

/**
 * Forwards the shared states, copied and busy to RecipientsCardItem.
 */
@Composable
internal fun LazyItemScope.ContractSendCard(
    recipients: MutableState<List<J>>, id: String, status: String, nav: AppNav, scope: CoroutineScope,
    missing: MutableState<Boolean>, redirectPO: MutableState<String?>, doc: MutableState<J?>, po: MutableState<J?>,
    audit: MutableState<List<J>>, cc: MutableState<List<J>>, tags: MutableState<List<J>>, contacts: MutableState<List<J>>,
    companies: MutableState<List<J>>, customer: MutableState<J?>, myEmail: MutableState<String>,
    editingField: MutableState<String?>, title: MutableState<String>, descriptionText: MutableState<String>,
    signingOrigin: MutableState<String>, confirm: MutableState<CConfirm?>, context: Context,
    copied: MutableState<String?>, busy: MutableState<String?>,
) = RecipientsCardItem(recipients, id, status, nav, scope, missing, redirectPO, doc, po, audit, cc, tags, contacts,
    companies, customer, myEmail, editingField, title, descriptionText, signingOrigin, confirm, context, copied, busy)

@Composable
internal fun ContractDetailMissing() =
    Text("This contract doesn't exist or was deleted.", Modifier.fillMaxWidth().padding(32.dp),
        textAlign = TextAlign.Center, style = Type.secondary)

@Composable
internal fun ContractDetailLoading() =
    Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) { Loader2() }

/** The action buttons row. */
@Composable
internal fun FlowRowScope.ContractRecipientChips(
    external: Boolean, status: String, nav: AppNav, contractId: String, scope: CoroutineScope, unsignedCount: Int,
    context: Context, d: J, recipientsState: MutableState<List<J>>, busyState: MutableState<String?>,
    missingState: MutableState<Boolean>, redirectPOState: MutableState<String?>, docState: MutableState<J?>,
    poState: MutableState<J?>, auditState: MutableState<List<J>>, ccState: MutableState<List<J>>,
    tagsState: MutableState<List<J>>, contactsState: MutableState<List<J>>, companiesState: MutableState<List<J>>,
    customerState: MutableState<J?>, myEmailState: MutableState<String>, editingFieldState: MutableState<String?>,
    titleState: MutableState<String>, descriptionTextState: MutableState<String>,
    signingOriginState: MutableState<String>, confirmState: MutableState<CConfirm?>,
) = with(
    ContractDetailActions(external, status, nav, contractId, scope, unsignedCount, context, d, recipientsState, busyState,
        missingState, redirectPOState, docState, poState, auditState, ccState, tagsState, contactsState, companiesState,
        customerState, myEmailState, editingFieldState, titleState, descriptionTextState, signingOriginState, confirmState),
) { Content() }

/** The recipients card body. */
@Composable
internal fun ColumnScope.RecipientsCardContent(
    contractId: String, status: String, recipientsState: MutableState<List<J>>, nav: AppNav, scope: CoroutineScope,
    missingState: MutableState<Boolean>, redirectPOState: MutableState<String?>, docState: MutableState<J?>,
    poState: MutableState<J?>, auditState: MutableState<List<J>>, ccState: MutableState<List<J>>,
    tagsState: MutableState<List<J>>, contactsState: MutableState<List<J>>, companiesState: MutableState<List<J>>,
    customerState: MutableState<J?>, myEmailState: MutableState<String>, editingFieldState: MutableState<String?>,
    titleState: MutableState<String>, descriptionTextState: MutableState<String>,
    signingOriginState: MutableState<String>, confirmState: MutableState<CConfirm?>, context: Context,
    copiedState: MutableState<String?>, busyState: MutableState<String?>,
) = with(
    ContractDetailColumnContent(contractId, status, recipientsState, nav, scope, missingState, redirectPOState, docState,
        poState, auditState, ccState, tagsState, contactsState, companiesState, customerState, myEmailState,
        editingFieldState, titleState, descriptionTextState, signingOriginState, confirmState, context, copiedState,
        busyState),
) { Content() }

@Composable
internal fun FlowRowScope.ContractStatusTags(status: String, contract: J, id: String) =
    with(StatusPills(status, contract, id)) { Content() }

@Composable
internal fun ColumnScope.ContractActivityContent(audit: MutableState<List<J>>, recipients: MutableState<List<J>>) =
    AuditTimelineContent(audit, recipients)

/** The audit entries, newest first: a dot, what happened, who, and when. */
@Composable
internal fun ColumnScope.ContractAuditTimeline(audit: List<J>, recipients: List<J>) {
    // With no entries only this line appears, and the loop below draws nothing.
    if (audit.isEmpty()) Text("No activity yet.", style = Type.secondary)
    // Maps each recipient id to its name, else its email, else "". Empty names are dropped below,
    // so such entries show only the action label.
    val names = recipients.associate { (it["id"].text ?: "") to (it["name"].text ?: it["email"].text ?: "") }
    audit.forEach { a ->
        val action = a["action"].text ?: ""
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Signed and completed entries get a green icon. All others get a faded ink icon.
            IconView(ContractsAudit.icon(action), 13.dp, tint = if (action == "signed" || action == "completed") Color(0xFF11A389) else Palette.ink.copy(alpha = 0.45f),
                modifier = Modifier.padding(top = 3.dp))
            Column(Modifier.weight(1f)) {
                val who = a["recipient_id"].text?.let { names[it] }?.takeIf { it.isNotEmpty() }
                // Joins the action label and the recipient with " · ", e.g. "<label> · <name>".
                // When there is no recipient, only the label shows.
                Text(listOfNotNull(ContractsAudit.label(action), who).joinToString(" · "),
                    style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                Text(CDate.long(a["created_at"].date), style = Type.caption)
            }
        }
    }
}

/** Tags, people and companies linked to the contract, each with an add pill. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ContractAssociationsCard(
    contractId: String, tags: List<J>, contacts: List<J>, companies: List<J>,
    onTags: (List<J>) -> Unit, onContacts: (List<J>) -> Unit, onCompanies: (List<J>) -> Unit,
) {
    val nav = company.thetool.everything.nav.localNav.current
    val scope = rememberCoroutineScope()
    val tagsOpen = remember { mutableStateOf(false) }
    // One picker state serves both the people and company flows; its kind chooses which list and
    // link table apply.
    val picker = remember { mutableStateOf<CRecordKind?>(null) }
    CCard("Linked") {
        CLabel("Tags")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ContractTagsFlow(tags, scope, contractId, onTags, tagsOpen)
        }
        CLabel("People")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ContractContactsFlowContent(contacts, nav, scope, contractId, onContacts, picker)
        }
        CLabel("Companies")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ContractCompaniesFlowContent(companies, nav, scope, contractId, onCompanies, picker)
        }
    }
    picker.value?.let { kind ->
        val linked = if (kind == CRecordKind.Person) contacts else companies
        // Records already linked are excluded, so the sheet offers only new ones.
        CRecordPickerSheet(kind, exclude = linked.mapNotNull { it["id"].text }.toSet(), onDismiss = { picker.value = null }) { r ->
            picker.value = null
            val (table, column) = if (kind == CRecordKind.Person) "document_contacts" to "contact_id" else "document_companies" to "company_id"
            scope.launch {
                try {
                    // Unlike unlinking, the local list grows only after the insert succeeds. A
                    // picked record with no row gets a minimal JSON of id and name, enough for a
                    // chip.
                    CAPI.insert(table, mapOf("document_id" to contractId, column to r.id))
                    val row = if (r.row.isNull) J(kotlinx.serialization.json.buildJsonObject {
                        put("id", kotlinx.serialization.json.JsonPrimitive(r.id)); put("name", kotlinx.serialization.json.JsonPrimitive(r.name))
                    }) else r.row
                    if (kind == CRecordKind.Person) onContacts(contacts + row) else onCompanies(companies + row)
                } catch (e: Exception) {
                    CToasts.error(e, "Failed to link")
                }
            }
        }
    }
    // The tag picker stays open while tagsOpen is true. Its dismiss sets it back to false.
    if (tagsOpen.value) {
        ContractTagPicker(contractId, tags, onTags) { tagsOpen.value = false }
    }
}

/** The workspace's tags: tapping one links or unlinks it; a search no tag matches creates one. */
@Composable
private fun ContractTagPicker(contractId: String, linked: List<J>, onTags: (List<J>) -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val all = remember { mutableStateOf<List<J>?>(null) }
    val search = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // selected is seeded once from the linked ids. Later changes to linked don't reset it, so
    // toggles in the sheet stay as the user left them.
    val selected = remember { mutableStateOf(linked.mapNotNull { it["id"].text }.toSet()) }
    // Tags load once when the sheet opens. A failed load gives an empty list, so the loader gives
    // way to an empty list.
    androidx.compose.runtime.LaunchedEffect(Unit) { all.value = runCatching { tagsQuery() }.getOrDefault(emptyList()) }
    // The toggle and the create row mark the tag selected before they call this.
    val onToggle: (J) -> Unit = { t ->
        val id = t["id"].text ?: ""
        if (id !in selected.value) removeTag(scope, contractId, onTags, linked, t)
        else scope.launch {
            // Reached when the tag is now marked selected: the link row is inserted, then the tag
            // is appended to linked. On failure the mark is removed so the check clears. A tag
            // that is no longer selected goes through removeTag instead.
            try {
                CAPI.insert("document_tags", mapOf("document_id" to contractId, "tag_id" to id))
                onTags(linked + t)
            } catch (e: Exception) {
                selected.value = selected.value - id
                CToasts.error(e, "Failed to add tag")
            }
        }
    }
    StandardSheet(onDismiss) {
        company.thetool.everything.ui.kit.SheetHeader("Tags", onClose = onDismiss)
        CSearchField(search.value, { search.value = it }, "Search tags", Modifier.padding(horizontal = Metrics.gutter))
        val q = search.value.trim()
        val rows = all.value
        // Filters by case-insensitive substring on the trimmed search. An empty search shows every
        // tag.
        val shown = rows.orEmpty().filter { q.isEmpty() || (it["name"].text ?: "").contains(q, ignoreCase = true) }
        androidx.compose.foundation.lazy.LazyColumn(Modifier.padding(vertical = 8.dp)) {
            // A null list means the tags are still loading, so only the loader shows.
            if (rows == null) item { Loader2() } else {
                // Keys use the tag's id, or the row's hash code when the id is missing.
                items(
                    shown.size,
                    key = TagItemsKey({ (it as J)["id"].text ?: it.hashCode() }, shown) as (Int) -> Any,
                    contentType = TagItemsContentType(TagItemsNullContentType, shown),
                ) { i ->
                    TagPickerSheetItem(shown, { id -> CTagPickerSheetToggle(id, onToggle, shown[i].json, selected)() }, selected, this, i)
                }
                // The create row shows when the search matches no tag name exactly, ignoring case.
                // With a tag "VIP", typing "vip" shows no create row, but "vi" does, next to
                // "VIP".
                if (q.isNotEmpty() && rows.none { it["name"].text.equals(q, ignoreCase = true) }) {
                    item { CreateTagItem(scope, onToggle, busy, search, all, selected) }
                }
            }
        }
    }
}

/**
 * The person / company picker: searches contacts or companies as you type and hands the picked
 * one to [onPick]; [allowCreate] offers creating one.
 */
@Composable
fun CRecordPickerSheet(
    kind: CRecordKind,
    exclude: Set<String> = emptySet(),
    requireEmail: Boolean = false,
    allowCreate: Boolean = true,
    select: String? = null,
    onDismiss: () -> Unit,
    onPick: (CPickedRecord) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val creating = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val newEmail = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<CPickedRecord>?>(null) }
    // Keyed on the search text, so each keystroke cancels the running query. The 200 ms delay
    // means fast typing of "acm" queries only "acm".
    androidx.compose.runtime.LaunchedEffect(search.value) {
        kotlinx.coroutines.delay(200)
        val q = search.value.trim()
        val person = kind == CRecordKind.Person
        // Returns at most 50 rows sorted by name, using the given column list when select is set.
        // A non-empty search adds a case-insensitive contains match on name.
        var query = Db.from(if (person) "contacts" else "companies").select(select ?: "*").order("name").limit(50)
        if (q.isNotEmpty()) query = query.ilike("name", "%$q%")
        // A failed query gives an empty list, and rows without an id are dropped. image_url is
        // used before logo_url. The sixth field is the email for people and the domain for
        // companies.
        results.value = runCatching { CAPI.rows(query) }.getOrDefault(emptyList()).mapNotNull { r ->
            val id = r["id"].text ?: return@mapNotNull null
            CPickedRecord(id, r["name"].text ?: "", r["email"].text, r["image_url"].text ?: r["logo_url"].text,
                r["domain"].text, if (person) r["email"].text else r["domain"].text, r)
        }
    }
    StandardSheet(onDismiss, skipPartiallyExpanded = true) {
        CRecordPickerSheetContent(kind, onDismiss, exclude, requireEmail, onPick, allowCreate, creating, newName, newEmail,
            scope, busy, search, results)(this)
    }
}

/**
 * A recipient's round badge in their signing colour ("#RRGGBB"), with the email's initial.
 * [hexColor] is another spelling of [color] (the first one given wins).
 */
@Composable
fun RecipientLogoView(email: String, color: String? = null, hexColor: String? = null) {
    // color is used first and hexColor only when color is null. Accent is the fallback.
    val tint = cHex(color ?: hexColor, Palette.accent)
    Box(Modifier.size(32.dp).clip(CircleShape).background(tint.copy(alpha = 0.18f)), contentAlignment = Alignment.Center) {
        // Shows the email's first character in upper case. An empty email shows nothing.
        Text(email.take(1).uppercase(), style = Type.sans(13.sp, FontWeight.SemiBold, tint))
    }
}

/** A small oat capsule action with an icon. */
@Composable
fun SmallAction(label: String, icon: Icon, onClick: () -> Unit) {
    Row(
        Modifier.height(28.dp).clip(capsule).background(Palette.oat).tap(onClick = onClick).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        IconView(icon, 12.dp, tint = Palette.ink)
        Text(label, maxLines = 1, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink))
    }
}

/** [icon] at [size] dp on an oat circle (a menu's trigger). */
@Composable
fun MIcon(icon: Icon, size: Int) {
    // The circle is always 34 dp. size sets only the icon inside it.
    Box(Modifier.size(34.dp).clip(CircleShape).background(Palette.oat), contentAlignment = Alignment.Center) {
        IconView(icon, size.dp, tint = Palette.ink)
    }
}
