/*
 * Drives the app's contracts, signing, invoice and order-form, template, builder, skills,
 * routines, workflows and sequences screens end to end, then checks what reached the running test
 * server: its tables, its canned-response store, its request log and its file storage. Most tests
 * follow one order. They add rows or canned JSON first, then open a route with open(...), then act
 * through the inherited `phone` helpers or raw Compose semantics queries on `rule`. Last, they
 * poll with waitForStandIn or phone.waitFor until the expected row or text appears. Rows are added
 * before the route is opened, so the screen's first load already sees them. Writes made by the app
 * are asynchronous, which is why assertions on tables are polled rather than checked once.
 */
package company.thetool.everything

import androidx.compose.runtime.mutableStateOf
import company.thetool.everything.features.contracts.TField
import company.thetool.everything.features.contracts.templateEditScreenUpdate
import company.thetool.everything.standins.Tables
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Contracts, signing and templates; skills, routines, workflows and sequences. */
class ContractsTest : AppTest() {

    /**
     * The id the app writes as user_id or owner_id on records created in these tests, so
     * assertions treat it as the signed-in user's profile id.
     */
    private val sam = "0a1b2c3d-0000-4000-8000-000000000001"
    /**
     * Workspace id put on seeded workflows, sequences, contacts, entities and purchase orders so
     * that they belong to the signed-in user's workspace.
     */
    private val workspace = "0b000000-0000-4000-8000-000000000001"
    /**
     * Id of the contract that seedDocument inserts. The detail, signing, cancellation, tag and
     * activity tests all reuse it.
     */
    private val docId = "1c000000-0000-4000-8000-000000000001"
    /**
     * Template id used by tests that insert their own `templates` or `template_fields` rows under
     * it.
     */
    private val tplId = "1f000000-0000-4000-8000-0000000000e1"
    /**
     * A getter rather than a stored value: every access reads servers.running again, so rows
     * always go to the server running for the current test.
     */
    private val tables get() = servers.running.tables
    /**
     * Canned JSON responses keyed by host and path without a scheme. Signing links, skills and
     * routines are answered from here rather than from tables. A token with no entry gets no
     * document.
     */
    private val store get() = servers.running.resources.store

    /**
     * Inserts one sent contract owned by the user with workspace visibility and a single recipient
     * whose status is sent. Tests that need that recipient's signing token merge it into the row
     * afterwards.
     */
    private fun seedDocument() {
        // rows(name) is a mutable list of JsonObject; += appends the object that row(...) builds
        // from the pairs.
        tables.rows("documents") += row(
            "id" to docId, "owner_id" to sam, "title" to "Master services agreement", "status" to "sent",
            "visibility" to "workspace", "created_at" to "2026-12-01T10:00:00Z", "updated_at" to "2026-12-01T10:00:00Z",
        )
        // signing_order 1 makes this recipient the first signer. The detail test's "Completed"
        // relies on her being the only unsigned recipient.
        tables.rows("recipients") += row(
            "id" to "1c000000-0000-4000-8000-000000000101", "document_id" to docId, "name" to "Dana Whitfield",
            "email" to "dana@northwind.example", "status" to "sent", "signing_order" to 1,
        )
    }

    @Test
    fun theContractsListShowsTheWorkspacesDocuments() {
        seedDocument()
        // Opened after seeding, so the list's first load already contains the row.
        open("/contracts")
        phone.waitFor("Master services agreement")
    }

    @Test
    fun creatingAnInvoiceOpensANewDraftOrder() {
        // The new-contract chooser, whose "Create an invoice" creates a purchase order rather than
        // a document.
        open("/contracts/new")
        phone.tap("Create an invoice")
        // The predicate requires a null title, so a default title written at creation would keep
        // this wait from ever passing.
        phone.waitUntil {
            tables.rows("purchase_orders").any { Tables.text(it["doc_type"]) == "invoice" && Tables.text(it["status"]) == "draft" && Tables.text(it["title"]) == null }
        }
        // Left, the draft is found again in the contracts list under the title given to it, and opens as the invoice.
        phone.tap("Fields")
        // The first argument finds the field by the text it shows, here the invoice's default
        // label. The second is what is typed.
        phone.type("Invoice", "Bluefin pilot")
        phone.tap("Close")
        // Leaving, reopening the list and tapping the new title proves the title was saved. It
        // also proves the list routes the draft to the purchase-order editor, since only that
        // screen has "Fields".
        phone.back()
        phone.open("/contracts")
        phone.tap("Bluefin pilot")
        phone.waitFor("Fields")
    }

    @Test
    fun aContractsDetailShowsItsRecipients() {
        seedDocument()
        // The second recipient has already signed, at order 2. Once the unsigned one is removed,
        // every remaining recipient has signed.
        tables.rows("recipients") += row("id" to "1c000000-0000-4000-8000-000000000102", "document_id" to docId, "name" to "Ravi Patel",
            "email" to "ravi@northwind.example", "status" to "signed", "signing_order" to 2)
        open("/contracts/$docId")
        phone.waitFor("Master services agreement")
        phone.waitFor("Dana Whitfield")
        // Dana taken off with her row's bin: the one left has signed, so the contract is complete.
        val email = rule.onNode(hasText("dana@northwind.example"), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val controls = rule.onAllNodes(hasClickAction(), useUnmergedTree = true)
        // Picks the first clickable node that lies to the right of the email and overlaps it
        // vertically. For example, with the email at right 200, top 100 and bottom 120, a control
        // at left 250, top 105 and bottom 130 is chosen.
        controls[controls.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left > email.right && it.boundsInRoot.top < email.bottom && it.boundsInRoot.bottom > email.top }]
            .performTouchInput { click() }
        // The bin opens a confirmation, and "Remove" carries out the deletion.
        phone.tap("Remove")
        phone.waitGone("Dana Whitfield")
        // The only recipient left has status signed, so the contract's status shows as complete.
        phone.waitFor("Completed")
    }

    /** A contract's title typed and the page left at once is kept. */
    @Test
    fun aContractsTitleTypedAndLeftAtOnceIsKept() {
        seedDocument()
        open("/contracts/$docId")
        // Typing only works once the detail has loaded, and the recipient's name is the sign that
        // it has.
        phone.waitFor("Dana Whitfield")
        // Replaces the title by finding the field that shows the current title.
        phone.type("Master services agreement", "Master services agreement 2027")
        // Leaves immediately, before any delayed save could run on its own. The save must still
        // survive the screen closing.
        phone.back()
        // Polls the documents table because the write lands asynchronously after the screen is
        // gone.
        waitForStandIn { Tables.text(tables.byId("documents", docId)!!["title"]) == "Master services agreement 2027" }
    }

    @Test
    fun aSigningLinkShowsTheDocumentToSign() {
        // The canned answer to this token's signing request: a document, its recipient, and an
        // empty fields array, so there is nothing to fill in.
        store["api.example/api/sign/tok-123"] = buildJsonObject {
            putJsonObject("document") { put("title", "Mutual NDA"); put("status", "sent") }
            putJsonObject("recipient") { put("name", "Dana Whitfield"); put("status", "sent") }
            putJsonArray("fields") {}
        }
        // The public signing route, reached by token rather than by document id.
        open("/sign/tok-123")
        phone.waitFor("Mutual NDA")
    }

    @Test
    fun aNewMessagingTemplateIsSaved() {
        // The messaging template editor for a new template. Its name field is found by its hint.
        open("/templates/messaging/new")
        phone.type("e.g. Follow-up after demo", "Renewal nudge")
        phone.tap("Save")
        // The saved row must carry the signed-in user's id as user_id.
        waitForStandIn { tables.rows("email_templates").any { Tables.text(it["name"]) == "Renewal nudge" && Tables.text(it["user_id"]) == sam } }
    }

    @Test
    fun theSkillsListShowsTheSkills() {
        // The skills list comes from this canned array rather than from a table. row(...) builds
        // each element.
        store["api.example/api/skills"] = JsonArray(listOf(row("id" to "sk-1", "name" to "Qualify inbound lead", "description" to "Score and route")))
        open("/skills")
        phone.waitFor("Qualify inbound lead")
    }

    @Test
    fun theRoutinesListShowsTheRoutines() {
        // The routines list is canned the same way. enabled is a JSON boolean.
        store["api.example/api/routines"] = JsonArray(listOf(row("id" to "rt-1", "name" to "Monday pipeline digest", "enabled" to true)))
        open("/routines")
        phone.waitFor("Monday pipeline digest")
    }

    @Test
    fun theRoutinesListSaysWhenItCannotLoad() {
        // Makes the routines endpoint answer with an error status. The screen must then show its
        // load-failure text rather than an empty list.
        put("/api/routines", """{"_status":503}""")
        open("/routines")
        phone.waitFor("Couldn't load routines.")
    }

    @Test
    fun theWorkflowsListShowsTheWorkflows() {
        // A workflow row in the user's workspace. The list shows it by name.
        tables.rows("workflows") += row(
            "id" to "1d000000-0000-4000-8000-000000000001", "name" to "New lead follow-up", "status" to "active",
            "owner_id" to sam, "workspace_id" to workspace, "updated_at" to "2026-12-01T10:00:00Z",
        )
        open("/workflows")
        phone.waitFor("New lead follow-up")
    }

    @Test
    fun theSequencesListShowsTheSequences() {
        // A sequence row of kind contact_outreach in the user's workspace.
        tables.rows("sequences") += row(
            "id" to "1e000000-0000-4000-8000-000000000001", "name" to "Trial onboarding", "status" to "active",
            "kind" to "contact_outreach", "user_id" to sam, "workspace_id" to workspace, "updated_at" to "2026-12-01T10:00:00Z",
        )
        open("/sequences")
        phone.waitFor("Trial onboarding")
    }

    @Test
    fun preparingAContractAddsARecipient() {
        // A contract this test expects to exist already, since it is opened without being
        // inserted.
        val seeded = "1c000000-0000-4000-8000-000000000010"
        // Its second signer was removed (Dana signs 1st, Noor 3rd): the one added signs after the last.
        tables.rows("recipients") += row("id" to "1c000000-0000-4000-8000-000000000103", "document_id" to seeded, "name" to "Noor Haddad",
            "email" to "noor@contoso.example", "status" to "sent", "signing_order" to 3)
        // The prepare route, whose "Setup" tab holds the recipient form.
        open("/contracts/$seeded/prepare")
        phone.tap("Setup")
        phone.type("Jane Smith", "Lee Park")
        phone.type("jane@example.com", "lee@contoso.example")
        phone.tap("Add")
        // A new recipient starts as pending. Tables.text renders the numeric signing_order as the
        // string "4".
        waitForStandIn { tables.rows("recipients").any { Tables.text(it["document_id"]) == seeded && Tables.text(it["email"]) == "lee@contoso.example" && Tables.text(it["status"]) == "pending" && Tables.text(it["signing_order"]) == "4" } }
        phone.waitFor("Lee Park")
    }

    @Test
    fun addingMyselfAndChoosingAFieldTypeShowsWhereToPlaceItForMe() {
        val seeded = "1c000000-0000-4000-8000-000000000010"
        open("/contracts/$seeded/prepare")
        phone.tap("Setup")
        // Adds a recipient with the signed-in user's own name and email, checked in the table
        // next.
        phone.tap("Add Myself as Signer")
        waitForStandIn { tables.rows("recipients").any { Tables.text(it["document_id"]) == seeded && Tables.text(it["name"]) == "Sam Rivera" && Tables.text(it["email"]) == "sam@everything.example" } }
        phone.tap("Signature")
        // With a field type chosen, "Place on document" enters placement mode, and the hint names
        // both the type and the signer.
        phone.tap("Place on document")
        phone.waitFor("Tap the page to place Signature for Sam Rivera")
        phone.tap("Send")
        // Sending is refused while no signature field is placed, and the screen says why.
        phone.waitFor("Place at least one signature field before sending.")
    }

    @Test
    fun aReceivedContractLeadsToItsSigningLink() {
        // A contract owned by a different profile. The signed-in user appears only as a recipient,
        // so the contract is one they received.
        tables.rows("documents") += row("id" to "rc-1", "owner_id" to "0a1b2c3d-0000-4000-8000-000000000002", "title" to "Reseller agreement",
            "status" to "sent", "created_at" to "2026-12-01T10:00:00Z")
        // The user's recipient row carries the token that "Sign Now" opens.
        tables.rows("recipients") += row("id" to "rc-r1", "document_id" to "rc-1", "name" to "Sam Rivera", "email" to "sam@everything.example",
            "status" to "sent", "signing_token" to "tok-rc")
        tables.rows("recipients") += row("id" to "rc-r2", "document_id" to "rc-1", "name" to "Dana Whitfield", "email" to "dana@northwind.example", "status" to "signed")
        // The audit row ties a signed action to the other recipient. It becomes the activity line
        // checked below.
        tables.rows("audit_logs") += row("id" to "rc-a1", "document_id" to "rc-1", "recipient_id" to "rc-r2", "action" to "signed", "created_at" to "2026-12-02T10:00:00Z")
        // The canned signing response marks this recipient as already signed, so the link shows
        // the already-signed message rather than fields.
        store["api.example/api/sign/tok-rc"] = buildJsonObject {
            putJsonObject("document") { put("title", "Reseller agreement"); put("status", "sent") }
            putJsonObject("recipient") { put("name", "Sam"); put("status", "signed") }
            putJsonArray("fields") {}
        }
        open("/contracts")
        // Received contracts show the sender's name, which is resolved from the document's
        // owner_id.
        phone.tap("From Alex Kim")
        phone.waitFor("Sent by Alex Kim (alex@everything.example)")
        // Both recipients are counted.
        phone.waitFor("Recipients (2)")
        // The activity line joins the audit action's label with the recipient's name.
        phone.waitFor("Signed document · Dana Whitfield")
        phone.tap("Sign Now")
        phone.waitFor("You've already signed this document.")
    }

    @Test
    fun finishingASignatureSendsTheFilledFields() {
        store["api.example/api/sign/tok-77"] = buildJsonObject {
            putJsonObject("document") { put("title", "Pilot agreement"); put("status", "sent") }
            putJsonObject("recipient") { put("name", "Dana Whitfield"); put("status", "sent") }
            // A single date field with auto_date set: it needs no input, so "Finish signing" can
            // complete straight away.
            putJsonArray("fields") { add(buildJsonObject { put("id", "f-date"); put("type", "date"); put("auto_date", true) }) }
        }
        open("/sign/tok-77")
        phone.tap("Finish signing")
        phone.waitFor("Thanks, you've signed.")
        // single() also asserts that exactly one POST reached this token's endpoint.
        val sent = servers.running.resources.log.single { it.startsWith("POST https://api.example/api/sign/tok-77") }
        // The auto-dated field is sent as a PNG data URL under its id. The whole request is the
        // failure message.
        assertTrue(sent, "\"f-date\":\"data:image/png;base64," in sent)
    }

    @Test
    fun sendingAnInvoiceMarksItSent() {
        tables.rows("purchase_orders") += buildJsonObject {
            put("id", "po-9"); put("doc_type", "invoice"); put("status", "draft"); put("title", "Invoice 1042")
            put("buyer_email", "ap@northwind.example")
            // Line items are embedded in the purchase order row itself: 3 seats at 40.
            putJsonArray("line_items") { add(buildJsonObject { put("id", "li-1"); put("name", "Seats"); put("quantity", 3); put("unit_price", 40) }) }
        }
        open("/purchase-orders/po-9")
        phone.waitFor("Invoice 1042")
        phone.tap("Send")
        phone.waitFor("Invoice sent")
        // The send goes through the purchase order's own send endpoint, as the request log shows.
        assertTrue(servers.running.resources.log.any { it.startsWith("POST https://api.example/api/purchase-orders/po-9/send") })
        // The row's status is then sent.
        val sent = tables.byId("purchase_orders", "po-9")!!
        assertEquals("sent", Tables.text(sent["status"]))
        // The sent invoice is a document of the contracts list, addressed to the customer.
        val doc = Tables.text(sent["document_id"])
        assertTrue(tables.rows("recipients").any { Tables.text(it["document_id"]) == doc && Tables.text(it["email"]) == "ap@northwind.example" })
        // That document appears in the contracts list under the invoice's title.
        phone.open("/contracts")
        phone.waitFor("Invoice 1042")
    }

    /** The Bill-to email typed and the sheet closed with the field still focused: the invoice goes to it. */
    @Test
    fun closingTheFieldsSheetSavesTheTypedBillToEmail() {
        tables.rows("purchase_orders") += buildJsonObject {
            put("id", "po-3"); put("doc_type", "invoice"); put("status", "draft"); put("title", "Invoice 1041")
            putJsonArray("line_items") { add(buildJsonObject { put("id", "li-1"); put("name", "Seats"); put("quantity", 1); put("unit_price", 40) }) }
        }
        open("/purchase-orders/po-3")
        phone.waitFor("Invoice 1041")
        phone.tap("Fields")
        // The field is found by its hint. The trailing space is typed on purpose so that the
        // trimming can be checked.
        phone.type("needed to send the invoice", "ap@contoso.example ")
        phone.tap("Close")
        // The save and the send are separate requests; the person sends once the address is saved, trimmed.
        waitForStandIn { Tables.text(tables.byId("purchase_orders", "po-3")!!["buyer_email"]) == "ap@contoso.example" }
        phone.tap("Send")
        phone.waitFor("Invoice sent")
        val doc = Tables.text(tables.byId("purchase_orders", "po-3")!!["document_id"])
        // The recipient created on sending has the saved address, without the trailing space.
        assertTrue(tables.rows("recipients").any { Tables.text(it["document_id"]) == doc && Tables.text(it["email"]) == "ap@contoso.example" })
    }

    /** The IBAN (an invoice's) and the terms link (an order form's) typed and the sheet closed with the field still focused are kept. */
    @Test
    fun closingTheFieldsSheetKeepsTheFocusedIbanAndTermsLink() {
        val entity = "0b000000-0000-4000-8000-0000000000e1"
        // The workspace's default entity. The order form's terms link is saved on it rather than
        // on the purchase order.
        tables.rows("workspace_entities") += row("id" to entity, "workspace_id" to workspace, "name" to "Everything Ltd", "is_default" to true)
        // += with a list appends both rows: an invoice and an order form in the same workspace.
        tables.rows("purchase_orders") += listOf(
            buildJsonObject { put("id", "po-10"); put("doc_type", "invoice"); put("status", "draft"); put("title", "Invoice 1045"); put("workspace_id", workspace) },
            buildJsonObject { put("id", "po-11"); put("doc_type", "order_form"); put("status", "draft"); put("title", "Order form 11"); put("workspace_id", workspace) },
        )
        open("/purchase-orders/po-10")
        phone.tap("Fields")
        // Opens the payment options, then the bank details section, where the IBAN field appears.
        phone.tap("Checkout link + discount code")
        phone.tap("Bank details")
        // The IBAN field is found by its placeholder.
        phone.type("XX00-0000-0000-0000-0000-000", "DE89 3704 0044 0532 0130 00")
        phone.tap("Close")
        // Searches the whole table's JSON text, so the test does not depend on which column the
        // IBAN is saved under.
        waitForStandIn { tables.rows("purchase_orders").toString().contains("DE89 3704 0044 0532 0130 00") }
        phone.open("/purchase-orders/po-11")
        phone.tap("Fields")
        // On the order form, the terms field is likewise found by its placeholder.
        phone.type("example.com/terms", "everything.example/terms")
        phone.tap("Close")
        // The terms link lands on the default entity, as terms_url.
        waitForStandIn { Tables.text(tables.byId("workspace_entities", entity)!!["terms_url"]) == "everything.example/terms" }
    }

    /** A bank field's draft is saved as focus leaves it for the next field, with the sheet still open. */
    @Test
    fun leavingABankFieldSavesIt() {
        tables.rows("purchase_orders") += buildJsonObject { put("id", "po-12"); put("doc_type", "invoice"); put("status", "draft"); put("title", "Invoice 1046") }
        open("/purchase-orders/po-12")
        phone.tap("Fields")
        phone.tap("Checkout link + discount code")
        phone.tap("Bank details")
        phone.type("XX00-0000-0000-0000-0000-000", "GB33 BUKB 2020 1555 5555 55")
        // Typing into the next bank field moves focus away from the IBAN. That focus change alone
        // must save it, with the sheet still open.
        phone.type("POALILIT", "BUKBGB22")
        waitForStandIn { tables.rows("purchase_orders").toString().contains("GB33 BUKB 2020 1555 5555 55") }
    }

    /** Auto-fill from a person fills the Bill-to block with the person and their company, linked. */
    @Test
    fun autoFillFromAPersonFillsTheirCompany() {
        tables.rows("purchase_orders") += buildJsonObject {
            put("id", "po-12"); put("doc_type", "invoice"); put("status", "draft"); put("title", "Invoice 1046")
        }
        open("/purchase-orders/po-12")
        phone.tap("Fields")
        phone.tap("Auto-fill from a person\u2026")
        // Picks a contact this test expects to exist already.
        phone.tap("Jonas Weber")
        // Checks the saved rows' JSON text for the contact's company and address in the Bill-to
        // columns.
        waitForStandIn { tables.rows("purchase_orders").toString().let { "\"buyer_company\":\"Harbor Health\"" in it && "\"buyer_address\":\"Boston, MA\"" in it } }
        // With the company linked, the "Link a company" prompt is gone.
        assertTrue(phone.texts().none { it == "Link a company" })
    }

    @Test
    fun addProductPutsAProductLineOnAnInvoice() {
        tables.rows("purchase_orders") += buildJsonObject {
            // An invoice with an empty line_items array, so any line shown afterwards comes from
            // the pick.
            put("id", "po-6"); put("doc_type", "invoice"); put("status", "draft"); put("title", "Invoice 1044"); putJsonArray("line_items") {}
        }
        // Another product at the same price: the menu names each product, so the one picked is the one meant.
        tables.rows("products") += buildJsonObject {
            put("id", "prod-dock"); put("name", "Dockside support"); put("price", 99); put("unit", "hour"); put("billing_interval", "month"); put("active", true)
        }
        open("/purchase-orders/po-6")
        phone.waitFor("Invoice 1044")
        phone.tap("Fields")
        phone.tap("Add product")
        phone.tap("Everything Pro \u00b7 \$99/mo")
        // The created line must point at the intended product, whose id the test expects to exist
        // already, not at the hourly one.
        waitForStandIn { tables.rows("purchase_order_line_items").any { Tables.text(it["purchase_order_id"]) == "po-6" && Tables.text(it["product_id"]) == "9a000000-0000-4000-8000-000000000001" } }
        phone.waitFor("1 \u00d7 \$99.00 / seat")
        // The line is still there when the invoice is opened again.
        phone.tap("Close")
        phone.back()
        phone.open("/purchase-orders/po-6")
        phone.tap("Fields")
        phone.waitFor("1 \u00d7 \$99.00 / seat")
    }

    @Test
    fun anOrderFormsTermTurnsAutoRenewOff() {
        tables.rows("purchase_orders") += buildJsonObject {
            put("id", "po-4"); put("doc_type", "order_form"); put("status", "draft"); put("title", "Order form 4")
        }
        open("/purchase-orders/po-4")
        phone.waitFor("Order form 4")
        phone.tap("Fields")
        // Waits for the sheet's Auto-renew row before touching toggles.
        phone.waitFor("Auto-renew")
        // Takes the first toggleable node, so the auto-renew switch must be the first toggle on
        // the sheet. It is scrolled into view before the click.
        rule.onAllNodes(isToggleable()).onFirst().apply { performScrollTo(); performClick() }
        // The boolean is read back as the text "false".
        waitForStandIn { Tables.text(tables.byId("purchase_orders", "po-4")!!["auto_renew"]) == "false" }
    }

    /** No payment is taken here: a payment link is refused and none is stored. */
    @Test
    fun aPaymentLinkAnswersUnpaid() {
        tables.rows("purchase_orders") += buildJsonObject {
            put("id", "po-5"); put("doc_type", "invoice"); put("status", "draft"); put("title", "Invoice 1045")
        }
        open("/purchase-orders/po-5")
        phone.waitFor("Invoice 1045")
        phone.tap("Fields")
        // Asks for a payment link. The server refuses it.
        phone.tap("Generate link with Stripe")
        phone.waitFor("Payments are not available")
        // No success message is shown, which goes with no link being stored.
        assertTrue(phone.texts().none { it == "Stripe payment link created" })
    }

    @Test
    fun aMessagingTemplateOpensFromItsRow() {
        open("/templates")
        // A messaging template this test expects to exist already.
        phone.tap("Demo follow-up")
        phone.waitFor("Save")
        // The opened screen shows no text reading "Messaging".
        assertTrue(phone.texts().none { it == "Messaging" })
    }

    @Test
    fun aNewSnippetIsCreatedAndItsEditsSaveThemselves() {
        open("/templates")
        // The second "New" on the templates home, the snippets one.
        phone.tap("New", 2)
        phone.type("e.g. Closing paragraph", "Warm sign-off")
        phone.tap("Create Snippet")
        // The snippet row is created with the user's id.
        waitForStandIn { tables.rows("email_snippets").any { Tables.text(it["name"]) == "Warm sign-off" && Tables.text(it["user_id"]) == sam } }
        phone.tap("Warm sign-off")
        phone.type("Write your snippet content...", "Talk soon, Sam")
        // "Done" closes the snippet. Its body must be saved without any further action.
        phone.tap("Done")
        waitForStandIn { tables.rows("email_snippets").any { Tables.text(it["name"]) == "Warm sign-off" && Tables.text(it["body"]) == "Talk soon, Sam" } }
    }

    @Test
    fun longPressingAMessagingTemplateDeletesIt() {
        open("/templates")
        // A long press opens the delete confirmation.
        phone.longPress("Demo follow-up")
        phone.waitFor("Delete template?")
        // The dialog's button is the last clickable node labelled Delete, which is why onLast is
        // used.
        rule.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performClick()
        waitForStandIn { tables.rows("email_templates").none { Tables.text(it["name"]) == "Demo follow-up" } }
    }

    @Test
    fun deletingAComponentRemovesIt() {
        val id = "1f000000-0000-4000-8000-0000000000c2"
        // \$ escapes the dollar sign in the Kotlin string.
        tables.rows("email_components") += row("id" to id, "user_id" to sam, "name" to "Pricing teaser", "type" to "body", "body" to "From \$10 a seat.")
        open("/templates/components/$id")
        phone.waitFor("Pricing teaser")
        // action(...) triggers the screen action with that label.
        action("Delete")
        phone.waitFor("Delete component?")
        // Confirms through the dialog's Delete, the last match, as above.
        rule.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performClick()
        waitForStandIn { tables.rows("email_components").none { Tables.text(it["id"]) == id } }
    }

    @Test
    fun duplicatingAComponentSavesItsCopy() {
        val id = "1f000000-0000-4000-8000-0000000000c3"
        tables.rows("email_components") += row("id" to id, "user_id" to sam, "name" to "Case study line", "type" to "body", "body" to "Northwind cut costs.")
        open("/templates/components/$id")
        phone.waitFor("Case study line")
        action("Duplicate")
        // The copy takes the original's name with " (copy)" added, and keeps its body.
        waitForStandIn { tables.rows("email_components").any { Tables.text(it["name"]) == "Case study line (copy)" && Tables.text(it["body"]) == "Northwind cut costs." } }
    }

    @Test
    fun aBuilderTemplateWithNoContentOpensEmpty() {
        // content is JSON null. Opening the template must still work.
        tables.rows("builder_templates") += row("id" to "1f000000-0000-4000-8000-0000000000d2", "user_id" to sam, "name" to "Blank brief", "content" to null, "updated_at" to "2026-12-01T10:00:00Z")
        open("/templates/builder")
        phone.tap("Blank brief")
        // With no content, the builder shows its default heading rather than an error.
        phone.waitFor("DOCUMENT TITLE")
        // "Template not found" must not appear.
        assertTrue(phone.texts().none { it == "Template not found" })
    }

    @Test
    fun aBadSigningLinkSaysItIsInvalid() {
        // No canned answer exists for this token, so the signing request finds no document.
        open("/sign/tok-nothing")
        phone.waitFor("This signing link is invalid or has expired.")
    }

    @Test
    fun signingMarksTheRecipientSigned() {
        seedDocument()
        val recipient = "1c000000-0000-4000-8000-000000000101"
        // JsonObject is read-only, so the row is replaced at its index. Map `+` yields a new map
        // with the token added, and JsonObject(...) wraps it back.
        val i = tables.indexById("recipients", recipient)
        tables.rows("recipients")[i] = JsonObject(tables.rows("recipients")[i] + row("signing_token" to "tok-dana"))
        // An auto-dated field for this recipient, so finishing needs no input.
        tables.rows("signature_fields") += row("id" to "sf-1", "document_id" to docId, "recipient_id" to recipient, "type" to "date", "auto_date" to true)
        open("/sign/tok-dana")
        phone.waitFor("Master services agreement")
        phone.tap("Finish signing")
        phone.waitFor("Thanks, you've signed.")
        // The recipient's row must reach signed on the server, not only on screen.
        waitForStandIn { Tables.text(tables.byId("recipients", recipient)!!["status"]) == "signed" }
        phone.open("/sign/tok-dana")
        // Reopening the same link now shows the already-signed message.
        phone.waitFor("You've already signed this document.")
        phone.open("/contracts/$docId")
        phone.waitFor("Dana Whitfield")
        phone.waitFor("Signed")
        // Its Activity tells of the signature and the completion.
        phone.waitFor("Signed document · Dana Whitfield")
        // The only recipient has signed, so the activity also records that all signatures are
        // complete.
        phone.waitFor("All signatures completed")
    }

    @Test
    fun anUploadedPdfBecomesATemplate() {
        // A temporary file whose text starts with a PDF header. Its bytes are compared once
        // stored.
        val pdf = java.io.File.createTempFile("sow", ".pdf").apply { writeText("%PDF-1.4 statement of work") }
        open("/templates")
        // The page title's switcher (the second "Templates") turns to the contract templates.
        phone.tap("Templates", 2)
        phone.tap("Contracts")
        action("New template")
        phone.tap("Choose a PDF")
        // pick(...) hands the file to the picker that "Choose a PDF" opened.
        phone.pick(pdf)
        // The picked file's name is shown once it is accepted.
        phone.waitFor(pdf.name)
        // The title field starts out as the file name without its extension, and is replaced here.
        phone.type(pdf.nameWithoutExtension, "Uploaded SOW")
        phone.tap("Upload")
        waitForStandIn { tables.rows("templates").any { Tables.text(it["title"]) == "Uploaded SOW" && Tables.text(it["owner_id"]) == sam } }
        val path = Tables.text(tables.rows("templates").first { Tables.text(it["title"]) == "Uploaded SOW" }["file_path"])
        // The upload is stored under documents/ plus the row's file_path, with the picked bytes
        // unchanged.
        assertEquals("%PDF-1.4 statement of work", String(servers.running.storage.objects["documents/$path"]!!.bytes))
    }

    /** A signed contract uploaded with its source and a linked person keeps both. */
    @Test
    fun anUploadedSignedContractKeepsItsSourceAndLinkedPerson() {
        val pdf = java.io.File.createTempFile("msa", ".pdf").apply { writeText("%PDF-1.4 signed agreement") }
        open("/contracts/new")
        // Uploading a signed contract sets the document's source and a completed status, as
        // checked below.
        phone.tap("Upload Signed Contract")
        phone.tap("Choose a PDF")
        phone.pick(pdf)
        phone.waitFor(pdf.name)
        // The source is chosen by its label. It is stored lowercased, as the assertion shows.
        phone.tap("DocuSign")
        phone.tap("Add")
        // A contact this test expects to exist already. Its name appears once it is linked.
        phone.tap("Maya Chen")
        phone.waitFor("Maya Chen")
        phone.tap("Upload")
        // Without a typed title, the document takes the file name without its extension.
        waitForStandIn { tables.rows("documents").any { Tables.text(it["title"]) == pdf.nameWithoutExtension } }
        val doc = tables.rows("documents").single { Tables.text(it["title"]) == pdf.nameWithoutExtension }
        // Both values are compared in one list so that a failure shows them side by side.
        assertEquals(listOf("docusign", "completed"), listOf(Tables.text(doc["source"]), Tables.text(doc["status"])))
        // The link to the picked contact is written separately, so it is polled for.
        waitForStandIn { tables.rows("document_contacts").any { Tables.text(it["document_id"]) == Tables.text(doc["id"]) && Tables.text(it["contact_id"]) == "0e000000-0000-4000-8000-000000000001" } }
    }

    @Test
    fun deletingATemplateRemovesIt() {
        // A template whose file path sits under the user's id.
        tables.rows("templates") += row("id" to tplId, "user_id" to sam, "title" to "Consulting SOW", "description" to "Statement of work", "file_path" to "$sam/sow.pdf")
        open("/templates/$tplId")
        // The description shows once the template has loaded.
        phone.waitFor("Statement of work")
        // Delete sits in the "More" menu.
        phone.tap("More")
        phone.tap("Delete")
        phone.waitFor("Delete template?")
        // The dialog's button, not the page bar's.
        rule.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performClick()
        // The row must be gone from the table.
        waitForStandIn { tables.rows("templates").none { Tables.text(it["id"]) == tplId } }
    }

    @Test
    fun editingAMessagingTemplateSavesIt() {
        // A messaging template this test expects to exist already.
        val id = "1f000000-0000-4000-8000-000000000001"
        open("/templates/messaging/$id/edit")
        phone.waitFor("Demo follow-up")
        // The name field is found by the name it shows.
        phone.type("Demo follow-up", "Demo follow-up (short)")
        phone.tap("Save")
        // contains(...) accepts the saved name however the typed text combined with the old one.
        waitForStandIn { tables.rows("email_templates").any { Tables.text(it["id"]) == id && Tables.text(it["name"])!!.contains("(short)") } }
    }

    /** A saved messaging template is duplicated from its card's Duplicate (the first commit's cloneTemplate). */
    @Test
    fun aMessagingTemplateIsDuplicatedFromItsCard() {
        // A template of its own, the most recently updated, so its card is the first.
        tables.rows("email_templates") += row("id" to "1f000000-0000-4000-8000-0000000000d1", "user_id" to sam, "name" to "Renewal nudge",
            "subject" to "Checking in", "body" to "Shall we renew?", "created_at" to "2026-12-01T10:00:00Z", "updated_at" to "2026-12-01T10:00:00Z")
        open("/templates")
        phone.waitFor("Renewal nudge")
        // The first "Duplicate" on screen belongs to the first card.
        phone.tap("Duplicate")
        // The copy keeps the subject and gets " (copy)" after the name.
        waitForStandIn { tables.rows("email_templates").any { Tables.text(it["name"]) == "Renewal nudge (copy)" && Tables.text(it["subject"]) == "Checking in" } }
    }

    /** A component attached in the template editor is edited from its chip; Save keeps its new text. */
    @Test
    fun anAttachedComponentIsEditedFromItsChip() {
        open("/templates/messaging/1f000000-0000-4000-8000-000000000001/edit")
        // "Insert" opens the components sheet. Picking one attaches it and closes the sheet.
        phone.tap("Insert")
        phone.tap("Pricing block")
        // Waits for the sheet to close, so that the next tap hits the attached chip rather than
        // the sheet's row.
        phone.waitGone("Components")
        phone.tap("Pricing block")
        // Edits the component's body, found by the text it currently shows.
        phone.type("Plans start at 40 a seat.", "Plans start at 35 a seat.")
        phone.tap("Save")
        // Saving the template also saves the component's new body to its own row.
        waitForStandIn { tables.rows("email_components").any { Tables.text(it["body"]) == "Plans start at 35 a seat." } }
        // The editor shows the new text afterwards.
        phone.waitFor("Plans start at 35 a seat.")
    }

    /** A category new to the workspace, added in the template editor, is created and offered again. */
    @Test
    fun aNewTemplateCategoryIsCreatedAndKept() {
        open("/templates/messaging/1f000000-0000-4000-8000-000000000001/edit")
        phone.waitFor("Demo follow-up")
        phone.tap("Add a category")
        // The category field is found by its hint.
        phone.type("New category", "Renewals")
        phone.tap("Add")
        // The new category gets its own row.
        waitForStandIn { tables.rows("template_categories").any { Tables.text(it["name"]) == "Renewals" } }
        // The templates list reads the workspace's categories again; the editor offers the new one.
        phone.open("/templates")
        phone.waitFor("Demo follow-up")
        phone.open("/templates/messaging/1f000000-0000-4000-8000-000000000001/edit")
        phone.tap("Add a category")
        // Reopened, the editor offers the saved category.
        phone.waitFor("Renewals")
    }

    @Test
    fun aComponentShowsItsBody() {
        // A component with a body. Its page shows both the name and the body.
        tables.rows("email_components") += row("id" to "1f000000-0000-4000-8000-0000000000c1", "user_id" to sam, "name" to "Discount clause", "type" to "body", "body" to "Ten percent off annual plans.")
        open("/templates/components/1f000000-0000-4000-8000-0000000000c1")
        phone.waitFor("Discount clause")
        phone.waitFor("Ten percent off annual plans.")
    }

    /** A builder template opens to be filled; Create draws it as the new document's PDF, shown with its page and listed. */
    @Test
    fun theBuildersTemplatesOpenToBeFilledAndCreateADocument() {
        // A builder template without content.
        tables.rows("builder_templates") += row("id" to "1f000000-0000-4000-8000-0000000000d1", "user_id" to sam, "name" to "Partner brief", "updated_at" to "2026-12-01T10:00:00Z")
        open("/templates/builder")
        phone.tap("Partner brief")
        phone.tap("Create")
        // "Create" renders the template as the new document's PDF and shows its first page.
        phone.waitFor("PAGE 1")
        // single() also asserts that exactly one document took the template's name.
        val file = Tables.text(tables.rows("documents").single { Tables.text(it["title"]) == "Partner brief" }["file_path"])
        // The stored file starts with the PDF header.
        assertTrue(String(servers.running.storage.objects["documents/$file"]!!.bytes).startsWith("%PDF"))
        phone.open("/contracts")
        phone.waitFor("Partner brief")
    }

    @Test
    fun theBuilderSavesANewTemplateAndOpensItToFill() {
        open("/templates/builder")
        phone.tap("New")
        // Types against the default name. The assertion only needs the result to contain " for
        // partners".
        phone.type("Untitled Template", " for partners")
        phone.tap("Add element")
        phone.tap("Heading")
        // {{contact_name}} is typed literally and must be saved inside the content unchanged.
        phone.type("Text, {{contact_name}} for a variable", "Welcome {{contact_name}}")
        phone.tap("Save")
        waitForStandIn {
            tables.rows("builder_templates").any { Tables.text(it["name"])!!.contains("for partners") && Tables.text(it["user_id"]) == sam && "Welcome {{contact_name}}" in Tables.text(it["content"])!! }
        }
        // After saving, the template opens to be filled, which shows its "Create" button.
        phone.waitFor("Create")
    }

    /** The builder's Image element comes from a picked image, uploaded and saved with the template. */
    @Test
    fun theBuildersImageElementIsAPickedImage() {
        val png = java.io.File.createTempFile("logo", ".png")
        // Writes an 8×8 RGB PNG to the file, so the picked image can be decoded.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png)
        open("/templates/builder")
        phone.tap("New")
        phone.tap("Add element")
        phone.tap("Image")
        phone.pick(png)
        // The image is uploaded under documents/<user id>/builder/ before the template is saved.
        waitForStandIn { servers.running.storage.objects.keys.any { it.startsWith("documents/$sam/builder/") } }
        phone.waitFor("Image")
        phone.tap("Save")
        // The saved content refers to the uploaded path.
        waitForStandIn { tables.rows("builder_templates").any { "/builder/" in it["content"].toString() } }
    }

    /** Template pages need the template's file: without one, use and edit say it is not found. */
    @Test
    fun theSeededTemplateOpensInUseTemplate() {
        open("/templates")
        phone.tap("Templates", 2)
        phone.tap("Contracts")
        // A contract template this test expects to exist already, with its file in storage.
        phone.tap("Consulting SOW")
        // Its file, seeded in storage, shows as a page.
        phone.waitFor("PAGE 1")
        // "Use" opens the fill screen, which has "Fields".
        action("Use")
        phone.waitFor("Fields")
        assertTrue(phone.texts().none { it == "Template not found" })
    }

    /**
     * Use Template with its required field filled: Create fills the template's PDF and opens the new document's page; sent
     * to a signer (the email's subject typed as the sheet closes is kept), the signer opens it through their link.
     */
    @Test
    fun aFilledTemplateCreatesADocumentThatASignerOpens() {
        val template = "1f000000-0000-4000-8000-000000000010"
        // A required text field on page 1 of a template this test expects to exist already.
        tables.rows("template_fields") += row("id" to "1f000000-0000-4000-8000-0000000000f2", "template_id" to template, "label" to "Client name",
            "type" to "text", "required" to true, "page_number" to 1, "x_position" to 40, "y_position" to 40)
        open("/templates/$template/use")
        phone.tap("Fields")
        // The field is found by its label and filled.
        phone.type("Client name", "Contoso")
        phone.tap("Close")
        phone.tap("Create")
        // The new document is identified by the description that creation writes.
        waitForStandIn { tables.rows("documents").any { Tables.text(it["description"]) == "Created from template: Consulting SOW" } }
        phone.tap("Setup")
        phone.type("Jane Smith", "Dana Brooks")
        phone.type("jane@example.com", "dana@summit.example")
        phone.tap("Add")
        // The subject is typed, and the sheet is closed while that field still has focus. The
        // subject must still be saved.
        phone.type("Subject", "Please sign the SOW")
        phone.tap("Close")
        waitForStandIn { tables.rows("documents").any { Tables.text(it["email_subject"]) == "Please sign the SOW" } }
        // Sent from the document's page, the signer opens it through their link.
        phone.open("/contracts/" + Tables.text(tables.rows("documents").single { Tables.text(it["email_subject"]) != null }["id"]))
        phone.tap("Send")
        // Sending records this activity line, naming the signer.
        phone.waitFor("Sent for signing · Dana Brooks")
        // "Open" opens the signer's link, which shows the document's page.
        phone.tap("Open")
        phone.waitFor("PAGE 1")
    }

    @Test
    fun aTemplateWithoutAFileIsNotFoundForUseOrEdit() {
        // A template row with a null file_path.
        tables.rows("templates") += row("id" to tplId, "user_id" to sam, "title" to "Blank", "file_path" to null)
        open("/templates/$tplId/use")
        // Both the use route and the edit route need the file, so both report not found.
        phone.waitFor("Template not found")
        phone.open("/templates/$tplId/edit")
        phone.waitFor("Template not found")
    }

    /** Sending checks its preconditions: an invoice needs the customer's email, an order form a signer. */
    @Test
    fun anInvoiceWithoutTheCustomersEmailIsNotSent() {
        tables.rows("purchase_orders") += buildJsonObject {
            put("id", "po-8"); put("doc_type", "invoice"); put("status", "draft"); put("title", "Invoice 1043")
            // A line with no quantity or price, and the invoice has no buyer email.
            putJsonArray("line_items") { add(buildJsonObject { put("id", "li-1"); put("name", "Seats") }) }
        }
        open("/purchase-orders/po-8")
        phone.waitFor("Invoice 1043")
        phone.tap("Send")
        phone.waitFor("Add the customer\u2019s email")
        // No request to any send endpoint is made at all.
        assertTrue(servers.running.resources.log.none { "/send" in it })
    }

    /** An order form already sent for signature opens as its contract; invoices stay in their form (above). */
    @Test
    fun aSentOrderFormOpensAsItsContract() {
        seedDocument()
        tables.rows("purchase_orders") += buildJsonObject {
            // A sent order form linked to the seeded contract through document_id.
            put("id", "po-7"); put("doc_type", "order_form"); put("status", "sent"); put("title", "Order form 7"); put("document_id", docId)
        }
        open("/purchase-orders/po-7")
        // The route shows the linked contract's detail, with its recipient, instead of the order
        // form's editor.
        phone.waitFor("Dana Whitfield")
    }

    /** A sent invoice as sending it leaves it: a `purchase_orders` row with its document, of the same title. */
    private fun seedSentInvoice(id: String, title: String, doc: String) {
        tables.rows("documents") += row("id" to doc, "owner_id" to sam, "title" to title, "status" to "sent", "visibility" to "workspace",
            "purchase_order_id" to id, "created_at" to "2026-12-01T10:00:00Z", "updated_at" to "2026-12-01T10:00:00Z")
        tables.rows("purchase_orders") += row("id" to id, "doc_type" to "invoice", "status" to "sent", "title" to title, "document_id" to doc, "workspace_id" to workspace)
    }

    /** A sent invoice's document, opened from the contracts list, opens as the invoice (with its Fields), not as a plain contract. */
    @Test
    fun aSentInvoiceOpensFromTheContractsListAsTheInvoice() {
        seedSentInvoice("po-14", "Invoice 1048", "1c000000-0000-4000-8000-000000000014")
        open("/contracts")
        // Tapping the document's title in the list opens the invoice editor, which is why "Fields"
        // is expected.
        phone.tap("Invoice 1048")
        phone.waitFor("Fields")
    }

    /** The email's subject saved as Fields closes shows when Fields opens again in place, and a tap into it and Close keep it. */
    @Test
    fun anEmailSubjectSavedOnCloseShowsWhenFieldsReopens() {
        val doc = "1c000000-0000-4000-8000-000000000013"
        seedSentInvoice("po-13", "Invoice 1047", doc)
        open("/purchase-orders/po-13")
        phone.tap("Fields")
        // The subject field is found by its placeholder while it is empty.
        phone.type("Invoice from {company}: {title}", "Invoice 1047 from Everything Ltd")
        phone.tap("Close")
        // Closing the sheet saves the subject onto the linked document.
        waitForStandIn { Tables.text(tables.byId("documents", doc)!!["email_subject"]) == "Invoice 1047 from Everything Ltd" }
        // Reopened in place, the field shows the saved subject. Tapping into it and closing again
        // must not change it.
        phone.tap("Fields")
        phone.tap("Invoice 1047 from Everything Ltd")
        phone.tap("Close")
        phone.tap("Fields")
        phone.waitFor("Invoice 1047 from Everything Ltd")
        // The table still holds the subject after the second close.
        assertEquals("Invoice 1047 from Everything Ltd", Tables.text(tables.byId("documents", doc)!!["email_subject"]))
    }

    /** A subject emptied and closed shows empty when Fields opens again in place, and a tap into it and Close keep it so. */
    @Test
    fun anEmailSubjectEmptiedOnCloseStaysEmptyWhenFieldsReopens() {
        val doc = "1c000000-0000-4000-8000-000000000015"
        seedSentInvoice("po-15", "Invoice 1049", doc)
        val d = tables.indexById("documents", doc)
        // The document starts with a subject, merged into the row the same way as the tokens
        // above.
        tables.rows("documents")[d] = JsonObject(tables.rows("documents")[d] + row("email_subject" to "Invoice 1049 from Everything Ltd"))
        open("/purchase-orders/po-15")
        phone.tap("Fields")
        // Typing "" empties the field that shows the old subject.
        phone.type("Invoice 1049 from Everything Ltd", "")
        phone.tap("Close")
        // The wait expects no text back for the emptied subject, so the old value must not
        // survive.
        waitForStandIn { Tables.text(tables.byId("documents", doc)!!["email_subject"]) == null }
        phone.tap("Fields")
        // The empty field is found by "Subject", shown while it has no text.
        phone.tap("Subject")
        phone.tap("Close")
        phone.tap("Fields")
        phone.waitFor("Subject")
        // The old subject must not reappear on screen after reopening.
        assertTrue(phone.texts().none { it == "Invoice 1049 from Everything Ltd" })
        // The table still gives no subject after the second close.
        assertEquals(null, Tables.text(tables.byId("documents", doc)!!["email_subject"]))
    }

    /** The seeded invoice's own line: its quantity changed is kept when the invoice is opened again. */
    @Test
    fun aSeededInvoiceLinesQuantityIsKept() {
        // An invoice this test expects to exist already, with line ...021 at quantity 3 and price
        // 40.
        val invoice = "1c000000-0000-4000-8000-000000000020"
        open("/purchase-orders/$invoice")
        phone.tap("Fields")
        // The quantity field is found by its current value, 3.
        phone.type("3", "5")
        waitForStandIn { Tables.text(tables.byId("purchase_order_line_items", "1c000000-0000-4000-8000-000000000021")?.get("quantity"))?.toDouble() == 5.0 }
        phone.tap("Close")
        phone.back()
        phone.open("/purchase-orders/$invoice")
        // Reopened, the line shows 5 × $40.00.
        phone.waitFor("5 \u00d7 \$40.00")
    }

    /** A sent invoice's PDF (its document's file) lists the line added in the app with the seeded one, and their total. */
    @Test
    fun aSentInvoicesPdfListsEveryLineWithItsTotal() {
        val invoice = "1c000000-0000-4000-8000-000000000020"
        open("/purchase-orders/$invoice")
        phone.tap("Fields")
        phone.tap("Add product")
        // Picks the product by part of its menu label.
        phone.tap("\$99/mo")
        phone.waitFor("1 \u00d7 \$99.00 / seat")
        // Changes the existing line's quantity from 3 to 4.
        phone.type("3", "4")
        phone.tap("Close")
        phone.tap("Send")
        phone.waitFor("Invoice sent")
        val doc = tables.byId("documents", Tables.text(tables.byId("purchase_orders", invoice)!!["document_id"]))!!
        val pdf = String(servers.running.storage.objects["documents/" + Tables.text(doc["file_path"])]!!.bytes)
        // The PDF lists 4 × 40.00 = 160.00 and 1 × 99.00 = 99.00, for a total of 160 + 99 =
        // 259.00.
        assertTrue(pdf, "Seats: 4 x 40.00" in pdf && "Everything Pro: 1 x 99.00" in pdf && "Total: 259.00 USD" in pdf)
    }

    /** An order form sent to two signers keeps its PDF as the document's file; each signer signs through their link, and the signed form makes its invoice. */
    @Test
    fun anOrderFormSentToTwoSignersIsSignedThroughTheirLinksAndInvoiced() {
        tables.rows("purchase_orders") += buildJsonObject {
            put("id", "po-2"); put("doc_type", "order_form"); put("status", "draft"); put("title", "Order form 2")
            // 2 seats at 40 each.
            putJsonArray("line_items") { add(buildJsonObject { put("id", "li-1"); put("name", "Seats"); put("quantity", 2); put("unit_price", 40) }) }
            // Two buyer-side signers. They are asserted below to sign in turn.
            putJsonArray("signers") {
                add(buildJsonObject { put("id", "s-1"); put("side", "buyer"); put("name", "Maya Chen"); put("email", "maya@northwind.example") })
                add(buildJsonObject { put("id", "s-2"); put("side", "buyer"); put("name", "Liam Ortiz"); put("email", "liam@northwind.example") })
            }
        }
        open("/purchase-orders/po-2")
        phone.waitFor("Order form 2")
        phone.tap("Send")
        // Sending an order form asks for signatures rather than marking it as sent.
        phone.waitFor("Sent for signature")
        val doc = Tables.text(tables.byId("purchase_orders", "po-2")!!["document_id"])
        // The order form's PDF is stored as the document's file.
        assertTrue(servers.running.storage.objects.containsKey("documents/" + Tables.text(tables.byId("documents", doc)!!["file_path"])))
        // "Open" opens the first signer's link.
        phone.tap("Open")
        phone.tap("Finish signing")
        phone.waitFor("Thanks, you've signed.")
        val recipients = tables.rows("recipients").filter { Tables.text(it["document_id"]) == doc }
        // Sorted by signing_order, the first signer has signed while the second is still at sent.
        assertEquals(listOf("signed", "sent"), recipients.sortedBy { Tables.text(it["signing_order"]) }.map { Tables.text(it["status"]) })
        // The other signs too: the order form is signed, and its invoice is made from it with its line.
        phone.open("/sign/" + Tables.text(recipients.single { Tables.text(it["status"]) == "sent" }["signing_token"]))
        phone.tap("Finish signing")
        phone.waitFor("Thanks, you've signed.")
        phone.open("/contracts/$doc")
        // Its download menu (the icon before Generate invoice) saves the signed form and its certificate, each opened as a PDF.
        val invoice = rule.onNode(hasText("Generate invoice"), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val controls = rule.onAllNodes(hasClickAction(), useUnmergedTree = true)
        // indexOfLast picks the clickable node closest before the button: its right edge at or
        // left of the button's left edge, overlapping it vertically.
        controls[controls.fetchSemanticsNodes().indexOfLast { it.boundsInRoot.right <= invoice.left && it.boundsInRoot.top < invoice.bottom && it.boundsInRoot.bottom > invoice.top }]
            .performTouchInput { click() }
        phone.tap("Download All")
        val opened = mutableListOf<String>()
        // Each call to nextStartedActivity takes one started intent. Each intent's content URI is
        // read as text until two documents have been collected.
        phone.waitUntil { opened += listOfNotNull(shadowOf(rule.activity).nextStartedActivity).map { rule.activity.contentResolver.openInputStream(it.data!!)!!.use { s -> String(s.readBytes()) } }; opened.size == 2 }
        // One is the order form with 2 × 40.00, the other the certificate naming the second
        // signer.
        assertTrue("$opened", opened.any { "Seats: 2 x 40.00" in it } && opened.any { "Audit Trail Certificate" in it && "signed Liam Ortiz" in it })
        phone.tap("Generate invoice")
        // The invoice is made from the signed order form and shows its line, 2 × $40.00.
        phone.waitFor("2 \u00d7 \$40.00")
    }

    /** A cancelled document's link says so instead of offering the fields. */
    @Test
    fun aCancelledDocumentsSigningLinkSaysSo() {
        store["api.example/api/sign/tok-c"] = buildJsonObject {
            // The canned document's status is cancelled, so the link must not offer fields.
            putJsonObject("document") { put("title", "Old quote"); put("status", "cancelled") }
            putJsonObject("recipient") { put("name", "Dana"); put("status", "sent") }
            putJsonArray("fields") {}
        }
        open("/sign/tok-c")
        // Waits for the cancellation message shown in place of the fields.
        phone.waitFor("was cancelled by the sender")
    }

    /** A sent contract cancelled from its page: its signing link then says it was cancelled and signs nothing. */
    @Test
    fun aCancelledContractsLinkSaysItWasCancelled() {
        seedDocument()
        val i = tables.indexById("recipients", "1c000000-0000-4000-8000-000000000101")
        // Gives the seeded recipient a token whose link is opened after the cancellation.
        tables.rows("recipients")[i] = JsonObject(tables.rows("recipients")[i] + row("signing_token" to "tok-x"))
        open("/contracts/$docId")
        phone.tap("Cancel document")
        // The second tap confirms in the dialog, whose button has the same label as the page's.
        phone.tap("Cancel document")
        // The document's status must reach cancelled on the server.
        waitForStandIn { Tables.text(tables.byId("documents", docId)!!["status"]) == "cancelled" }
        phone.open("/sign/tok-x")
        phone.waitFor("was cancelled by the sender")
    }

    /** A template field's edits within the save delay (label, then Required) are saved together, none dropped. */
    @Test
    fun quickEditsToATemplateFieldAreAllSaved() {
        val fieldId = "1f000000-0000-4000-8000-0000000000f1"
        // A field labelled Text with required false.
        tables.rows("template_fields") += row("id" to fieldId, "template_id" to tplId, "label" to "Text", "type" to "text", "required" to false)
        // Signs in without opening any route, because the update function is called directly.
        signIn()
        // The arguments templateEditScreenUpdate takes: a map of jobs by string key, a main-thread
        // scope and an empty fields state.
        val (jobs, scope, fields) = Triple(mutableMapOf<String, Job>(), MainScope(), mutableStateOf(emptyList<TField>()))
        // Runs on the UI thread because MainScope dispatches on the main thread and the call
        // touches Compose state.
        rule.runOnUiThread {
            templateEditScreenUpdate(jobs, scope, fields, true, fieldId, mapOf("label" to "Client name"))
            // A second update to the same field right after the first. It must not drop the label
            // change that is still pending.
            templateEditScreenUpdate(jobs, scope, fields, true, fieldId, mapOf("required" to true))
        }
        waitForStandIn {
            // The single row must carry both changes.
            tables.rows("template_fields").any { Tables.text(it["id"]) == fieldId && Tables.text(it["required"]) == "true" && Tables.text(it["label"]) == "Client name" }
        }
    }

    /** A template field dragged and the page left at once keeps its new place. */
    @Test
    fun aTemplateFieldMovedJustBeforeLeavingIsSaved() {
        val template = "1f000000-0000-4000-8000-000000000010"
        tables.rows("template_fields") += row("id" to "1f000000-0000-4000-8000-0000000000f3", "template_id" to template, "label" to "Start date",
            "type" to "date", "page_number" to 1, "x_position" to 40, "y_position" to 40, "width" to 200, "height" to 30)
        open("/templates/$template/edit")
        // Drags the field 80 to the right.
        phone.swipe("Start date", "right", 80f)
        // Leaves immediately after the drag.
        phone.back()
        // The new position must have been saved anyway, so x_position ends above its starting 40.
        waitForStandIn { tables.rows("template_fields").any { Tables.text(it["label"]) == "Start date" && Tables.text(it["x_position"])!!.toDouble() > 40 } }
    }

    /** The contract's activity reads as the first commit's audit labels. */
    @Test
    fun aContractsActivityShowsWhatHappened() {
        seedDocument()
        // A sent action with no recipient, shown without a name.
        tables.rows("audit_logs") += row("id" to "1c000000-0000-4000-8000-000000000201", "document_id" to docId, "action" to "sent", "created_at" to "2026-12-01T11:00:00Z")
        // A viewed action tied to the seeded recipient, shown with her name.
        tables.rows("audit_logs") += row("id" to "1c000000-0000-4000-8000-000000000202", "document_id" to docId, "action" to "viewed",
            "recipient_id" to "1c000000-0000-4000-8000-000000000101", "created_at" to "2026-12-02T11:00:00Z")
        open("/contracts/$docId")
        phone.waitFor("Viewed document · Dana Whitfield")
        phone.waitFor("Sent for signing")
    }

    /** A copied signing link starts with the signing origin (the first commit's CShareOrigin: no custom domain here). */
    @Test
    fun aCopiedSigningLinkUsesTheSigningOrigin() {
        seedDocument()
        val i = tables.indexById("recipients", "1c000000-0000-4000-8000-000000000101")
        // Adds the token as a JsonPrimitive pair directly, the same merge as row(...) would give.
        tables.rows("recipients")[i] = JsonObject(tables.rows("recipients")[i] + ("signing_token" to kotlinx.serialization.json.JsonPrimitive("tok-77")))
        open("/contracts/$docId")
        phone.tap("Copy Link")
        phone.waitFor("Copied!")
        // Reads the system clipboard through the activity.
        val clipboard = rule.activity.getSystemService(android.content.ClipboardManager::class.java)
        // The copied link uses the signing origin and the /sign/ path, not the API host.
        assertEquals("https://sign.example/sign/tok-77", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
    }

    /** The owner picker lists the workspace's people (the first commit's LoadProfiles), and the pick is saved. */
    @Test
    fun aMessagingTemplatesOwnerIsPickedFromTheWorkspace() {
        // A profile in another workspace, which the picker must not offer.
        tables.rows("profiles") += row("id" to "0a1b2c3d-0000-4000-8000-0000000000f9", "full_name" to "Outside Person", "email" to "out@elsewhere.example",
            "workspace_id" to "0b000000-0000-4000-8000-0000000000f9")
        open("/templates/messaging/new")
        phone.type("e.g. Follow-up after demo", "Renewal nudge")
        // The owner chip shows the current owner, the signed-in user, and tapping it opens the
        // picker.
        phone.tap("Sam Rivera")
        // A member of the same workspace, expected to exist already.
        phone.waitFor("Alex Kim")
        assertTrue(phone.texts().none { it == "Outside Person" })
        phone.tap("Alex Kim")
        phone.tap("Save")
        // The saved user_id is the picked member's id.
        waitForStandIn { tables.rows("email_templates").any { Tables.text(it["name"]) == "Renewal nudge" && Tables.text(it["user_id"]) == "0a1b2c3d-0000-4000-8000-000000000002" } }
    }

    /** The contract's tag picker (the first commit's toggle and create row) links, creates and unlinks tags. */
    @Test
    fun aContractsTagsAreToggledAndCreatedFromThePicker() {
        seedDocument()
        val renewals = "1c000000-0000-4000-8000-000000000301"
        // An existing tag owned by the user.
        tables.rows("tags") += row("id" to renewals, "owner_id" to sam, "name" to "Renewals", "color" to "#6366f1")
        // A local function, so that every poll reads the current links again.
        fun linked() = tables.rows("document_tags").filter { Tables.text(it["document_id"]) == docId }.map { Tables.text(it["tag_id"]) }
        open("/contracts/$docId")
        phone.tap("Tag")
        // Tapping an unlinked tag links it.
        phone.tap("Renewals")
        waitForStandIn { linked() == listOf(renewals) }
        phone.type("Search tags", "Priority")
        phone.tap("Create \u201cPriority\u201d")
        // Creating from the search adds the tag and links it, making two links.
        waitForStandIn { tables.rows("tags").any { Tables.text(it["name"]) == "Priority" } && linked().size == 2 }
        // Tapping a linked tag again unlinks it.
        phone.tap("Renewals")
        waitForStandIn { linked().size == 1 && renewals !in linked() }
    }

    /**
     * The people search (the first commit's record picker rows): a contact without an email is dimmed and can't be
     * picked as a signer, a search nobody matches says so, and a contact with an email is picked.
     */
    @Test
    fun aSignerIsPickedFromThePeopleSearchOnlyWithAnEmail() {
        val seeded = "1c000000-0000-4000-8000-000000000010"
        // A contact with no email.
        tables.rows("contacts") += row("id" to "0e000000-0000-4000-8000-0000000000f1", "name" to "Rhea Nomail", "workspace_id" to workspace)
        fun signers() = tables.rows("recipients").filter { Tables.text(it["document_id"]) == seeded }.map { Tables.text(it["name"]) }
        open("/contracts/$seeded/prepare")
        phone.tap("Setup")
        phone.tap("Search people...")
        // Tapping the contact without an email does not add them, and the picker stays open.
        phone.tap("Rhea Nomail")
        phone.waitFor("Add a person")
        // A search that matches nobody shows the empty message.
        phone.type("Search contacts...", "zzz")
        phone.waitFor("No contacts found")
        // The search field is found by the text it holds, "zzz".
        phone.type("zzz", "Maya")
        phone.tap("Maya Chen")
        waitForStandIn { "Maya Chen" in signers() }
        // The contact without an email was never added as a signer.
        assertTrue("Rhea Nomail" !in signers())
    }

    /** The templates home reads each list through the first commit's loaders; PDF templates are sorted by title, whatever its case. */
    @Test
    fun theContractsTabListsContractAndPdfTemplates() {
        // A contract template, listed in its own group.
        tables.rows("contract_templates") += row("id" to "1f000000-0000-4000-8000-0000000000c1", "user_id" to sam, "title" to "Mutual NDA",
            "updated_at" to "2026-11-25T10:00:00Z")
        // A PDF template with a lowercase title.
        tables.rows("templates") += row("id" to "1f000000-0000-4000-8000-0000000000c2", "owner_id" to sam, "title" to "advisor agreement",
            "updated_at" to "2026-11-10T10:00:00Z")
        open("/templates")
        phone.tap("Templates", 2)
        phone.tap("Contracts")
        phone.waitFor("advisor agreement")
        val shown = phone.texts()
        // indexOf within 0 until checks both presence and order: the contract template comes
        // before the PDF templates.
        assertTrue(shown.indexOf("Mutual NDA") in 0 until shown.indexOf("advisor agreement"))
        // Ignoring case, "advisor" sorts before "Consulting". A case-sensitive sort would put "C"
        // (67) before "a" (97).
        assertTrue(shown.indexOf("advisor agreement") < shown.indexOf("Consulting SOW"))
    }

    /** Messaging templates show the most recently updated first, by the moment (not the text) of their updated_at. */
    @Test
    fun messagingTemplatesShowTheMostRecentlyUpdatedFirst() {
        tables.rows("email_templates") += row("id" to "1f000000-0000-4000-8000-0000000000c3", "user_id" to sam, "name" to "Earlier nudge",
            "body" to "Hi", "visibility" to "public", "updated_at" to "2026-11-20T12:00:00+05:00")
        tables.rows("email_templates") += row("id" to "1f000000-0000-4000-8000-0000000000c5", "user_id" to sam, "name" to "Later nudge",
            "body" to "Hi", "visibility" to "public", "updated_at" to "2026-11-20T10:00:00Z")
        open("/templates")
        phone.waitFor("Earlier nudge")
        val shown = phone.texts()
        // The later moment must come first.
        assertTrue(shown.indexOf("Later nudge") in 0 until shown.indexOf("Earlier nudge"))
    }

    /** The messaging editor's Insert sheet offers the workspace's templates (the first commit's LoadTemplates); one inserts its
     *  body, on a line of its own after the body's text. */
    @Test
    fun aMessagingTemplatesBodyIsInsertedFromAnother() {
        open("/templates/messaging/new")
        // The body field is found by its hint.
        phone.type("Write your template content", "See you this month.")
        phone.tap("Insert")
        phone.tap("Demo follow-up")
        // The inserted body follows a newline after the existing text.
        phone.waitFor("See you this month.\nThanks for the time today.")
    }

    /** A component inserted into a template that is saved shows on its page, and on its card, as used in that template. */
    @Test
    fun aComponentsPageNamesTheTemplatesUsingIt() {
        open("/templates/messaging/1f000000-0000-4000-8000-000000000001/edit")
        phone.tap("Insert")
        // Attaches a component this test expects to exist already.
        phone.tap("Pricing block")
        phone.tap("Save")
        // Waits for the save before visiting the component, so the usage is already recorded.
        phone.waitFor("Template saved")
        phone.open("/templates/components/1f000000-0000-4000-8000-000000000020")
        // The component's page counts the templates using it and names them.
        phone.waitFor("Used in 1 template")
        phone.waitFor("Demo follow-up")
        phone.open("/templates")
        // endsWith allows the card's text to merge other words before the count. On failure, the
        // message lists every text on screen.
        phone.waitUntil(failure = { "on screen: ${phone.texts()}" }) { phone.texts().any { it.endsWith("Used in 1 template") } }
    }

    /** The contracts list is sorted by title without regard to case. */
    @Test
    fun theContractsListIsSortedByTitleWhateverItsCase() {
        seedDocument()
        // A lowercase title created a day later.
        tables.rows("documents") += row("id" to "1c000000-0000-4000-8000-0000000000c4", "owner_id" to sam, "title" to "acme pilot", "status" to "draft",
            "visibility" to "workspace", "created_at" to "2026-12-02T10:00:00Z", "updated_at" to "2026-12-02T10:00:00Z")
        open("/contracts")
        phone.waitFor("acme pilot")
        val shown = phone.texts()
        // Ignoring case, "a" comes before "M". A case-sensitive sort would place "M" (77) first.
        assertTrue(shown.indexOf("acme pilot") in 0 until shown.indexOf("Master services agreement"))
    }

    /** The list's filter pills name the linked people in name order, whatever its case. */
    @Test
    fun theContractsFiltersNameLinkedPeopleInNameOrder() {
        seedDocument()
        val adam = "0e000000-0000-4000-8000-0000000000f2"
        // A contact with a lowercase first name.
        tables.rows("contacts") += row("id" to adam, "name" to "adam West", "email" to "adam@west.example", "workspace_id" to workspace)
        // Links the contract to a contact this test expects to exist already.
        tables.rows("document_contacts") += row("document_id" to docId, "contact_id" to "0e000000-0000-4000-8000-000000000001")
        tables.rows("document_contacts") += row("document_id" to docId, "contact_id" to adam)
        open("/contracts")
        phone.waitFor("adam West")
        val shown = phone.texts()
        // The lowercase name's pill comes first when case is ignored.
        assertTrue(shown.indexOf("adam West") in 0 until shown.indexOf("Maya Chen"))
    }
}
