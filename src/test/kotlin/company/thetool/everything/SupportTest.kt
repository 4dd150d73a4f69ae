/*
 * Drives the app's support screens through the phone helper and checks both what the screen shows
 * and what lands in the running server's tables. Each test opens a route, acts on controls by
 * their visible text, then polls with waitUntil or waitFor, so a server write or reload that
 * arrives a little after the tap still passes. The freshStores step runs before every test and
 * resets the shared TicketsStore and CustomersStore, whose search, filters, sort and cached data
 * would otherwise carry over from one test to the next. The row and field helpers read a table row
 * by id for the server-side checks.
 */
package company.thetool.everything

import company.thetool.everything.features.support.CustomersStore
import company.thetool.everything.features.support.TicketsStore
import company.thetool.everything.standins.Tables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused

/** Support: tickets (list, detail, create, update, delete), customers with their invoices, partners. */
class SupportTest : AppTest() {

    /**
     * These ids must match the id values in the server's seeded tables exactly, since they serve
     * both in routes and in row lookups.
     */
    private val ticket = "21000000-0000-4000-8000-000000000001"
    private val northwind = "0d000000-0000-4000-8000-000000000001"
    /**
     * harbor is a company shown on neither the customers nor the partners list, which makes it the
     * account that aPartnerShowsItsAccountsAndTakesAnotherOne assigns to summit.
     */
    private val harbor = "0d000000-0000-4000-8000-000000000003"
    private val summit = "0d000000-0000-4000-8000-000000000004"

    /**
     * single fails if no row, or more than one row, carries the id, so a check stops on a missing
     * or duplicated row instead of reading the wrong one; the lookup runs again on each call, so
     * inside waitUntil it sees the table as it is now.
     */
    private fun row(table: String, id: String) = servers.running.tables.rows(table).single { Tables.text(it["id"]) == id }
    /**
     * The result can be null, as with ref_code before a referral link exists, which is why callers
     * compare it with != null and unwrap it with !!.
     */
    private fun field(table: String, id: String, key: String) = Tables.text(row(table, id)[key])

    @Before
    fun freshStores() {
        // The stores are one each for the app: start each test from the stand-ins' data, unfiltered.
        TicketsStore.search = ""
        // Every filter is emptied and the sort is set back to creation time, newest first, the
        // state the sort test starts from before it chooses Ticket.
        TicketsStore.stageFilter = emptySet(); TicketsStore.priorityFilter = emptySet()
        TicketsStore.categoryFilter = emptySet(); TicketsStore.ownerFilter = emptySet()
        TicketsStore.sortField = TicketsStore.SortField.CreatedAt; TicketsStore.ascending = false
        // Setting data to null drops customers loaded by an earlier test, so opening /customers
        // loads them again; the currency test needs this to pick up the changed workspace row.
        CustomersStore.data = null; CustomersStore.search = ""; CustomersStore.statusFilter = emptySet()
        // MRR descending is the starting sort; customersAreSortedByTheirContracts taps the second
        // MRR text to open the sort choice from it.
        CustomersStore.sort = CustomersStore.Sort.Mrr; CustomersStore.ascending = false
    }

    @Test
    fun theTicketsListShowsTheWorkspacesTickets() {
        // The company name shows next to the ticket subjects, so the list carries each ticket's
        // customer.
        open("/tickets")
        phone.waitFor("Invoice shows the wrong amount")
        phone.waitFor("Export to CSV times out")
        phone.waitFor("Northwind Trading")
    }

    @Test
    fun aTicketShowsItsDetails() {
        // The route takes the ticket's id; the detail shows its category, stage, number and
        // creation date.
        open("/tickets/$ticket")
        phone.waitFor("Invoice shows the wrong amount")
        phone.waitFor("Billing")
        phone.waitFor("Open")
        phone.waitFor("#1")
        phone.waitFor("Jan 6, 2025")
    }

    @Test
    fun aTicketsConversationShowsWhenItsTabIsOpenedAgainAfterAFailedLoad() {
        // The server is set to answer this path with status 503, so the conversation's first load
        // fails.
        put("/api/inbox/entity-conversations", """{"_status":503}""")
        open("/tickets/$ticket")
        phone.waitFor("Invoice shows the wrong amount")
        phone.sleep(1.0) // the conversation's load fails meanwhile
        // Removing the set answer lets the path answer normally again; leaving for Comments and
        // returning to Overview must then load the conversation afresh instead of keeping the
        // failure.
        servers.running.resources.store.remove(servers.running.resources.key("api.example", "/api/inbox/entity-conversations"))
        phone.tap("Comments")
        phone.tap("Overview")
        phone.waitFor("Can you send the updated pricing?")
    }

    @Test
    fun aLinkIsAddedToATicketAndRemoved() {
        open("/tickets/$ticket")
        phone.type("Paste a link…", "https://docs.example/refunds")
        phone.tap("Add link")
        // The link must be stored against this ticket's id, not only shown on screen.
        phone.waitUntil { servers.running.tables.rows("entity_assets").any { Tables.text(it["url"]) == "https://docs.example/refunds" && Tables.text(it["entity_id"]) == ticket } }
        phone.tap("Remove https://docs.example/refunds")
        // Removal is checked by url alone, and the empty-state text confirms the list is now
        // empty.
        phone.waitUntil { servers.running.tables.rows("entity_assets").none { Tables.text(it["url"]) == "https://docs.example/refunds" } }
        phone.waitFor("Nothing attached yet.")
    }

    @Test
    fun aFileAttachedToATicketIsListedAfterReopening() {
        // createTempFile adds random characters to the prefix, so the file's own name is the text
        // the list must show; deleteOnExit removes it when the JVM stops.
        val notes = File.createTempFile("refund-notes", ".txt").apply { writeText("Refund approved"); deleteOnExit() }
        open("/tickets/$ticket")
        phone.tap("Attach file")
        phone.pick(notes)
        phone.waitFor(notes.name)
        // Going to the list and opening the ticket again shows the attachment comes back from a
        // reload, not only from the screen's own state.
        phone.open("/tickets")
        phone.open("/tickets/$ticket")
        phone.waitFor(notes.name)
    }

    @Test
    fun aTicketCustomFieldGetsANewOptionWhichIsItsValue() {
        val region = "29000000-0000-4000-8000-000000000002"
        open("/tickets/$ticket")
        phone.tap("Properties")
        phone.tap("Region")
        phone.type("New option", "APAC")
        phone.tap("Add option")
        // The option is first looked for in the definition's options, read as JSON text, and then
        // as a value of this field in custom_field_values: adding an option also makes it the
        // field's value.
        phone.waitUntil { "APAC" in row("custom_field_definitions", region)["options"].toString() }
        phone.waitUntil { servers.running.tables.rows("custom_field_values").any { Tables.text(it["field_id"]) == region && Tables.text(it["value"]) == "APAC" } }
        phone.waitFor("APAC")
    }

    @Test
    fun aNewTicketIsStoredAndOpened() {
        // Settings > Support's defaults for new tickets: Bug (an 8-hour SLA) and Alex Kim.
        servers.running.tables.rows("support_settings") += JsonObject(mapOf("workspace_id" to JsonPrimitive("0b000000-0000-4000-8000-000000000001"),
            "default_category_id" to JsonPrimitive("23000000-0000-4000-8000-000000000002"), "default_assignee_user_id" to JsonPrimitive("0a1b2c3d-0000-4000-8000-000000000002")))
        open("/tickets")
        phone.waitFor("Invoice shows the wrong amount")
        phone.tap("New ticket")
        phone.type("What's wrong?", "Login page is blank")
        phone.tap("Create Ticket")
        phone.waitUntil { servers.running.tables.rows("support_tickets").any { Tables.text(it["subject"]) == "Login page is blank" } }
        // single also fails if the same subject was stored twice, for instance by a double submit.
        val created = servers.running.tables.rows("support_tickets").single { Tables.text(it["subject"]) == "Login page is blank" }
        // Priority isn't picked in the form, so medium is the stored default.
        assertEquals("medium", Tables.text(created["priority"]))
        phone.waitFor("Details")
        assertTrue(phone.texts().contains("Login page is blank"))
        phone.waitFor("Bug"); phone.waitFor("due in 8h"); phone.waitFor("Alex Kim")
        // Its category changed on its page: the SLA is the new category's.
        phone.tap("Bug"); phone.tap("Billing · 24h")
        // The due text follows the category: 8h under Bug, 24h once Billing is picked.
        phone.waitFor("due in 24h")
    }

    @Test
    fun choosingAStageOnATicketStoresIt() {
        open("/tickets/$ticket")
        phone.waitFor("Invoice shows the wrong amount")
        phone.tap("Open")
        phone.tap("Solved (closed)")
        // The option tapped reads Solved (closed), but the stored stage is the lowercase solved.
        phone.waitUntil { field("support_tickets", ticket, "stage") == "solved" }
        phone.waitFor("Solved")
    }

    @Test
    fun theCustomersListShowsCompaniesWithBilling() {
        open("/customers")
        phone.waitFor("Northwind Trading")
        phone.waitFor("Bluefin Labs")
        // The company exists in the companies table (the partner test reads its row) yet stays off
        // the customers list.
        assertFalse(phone.texts().contains("Harbor Health"))
    }

    @Test
    fun customersAreSearchedByName() {
        open("/customers")
        phone.waitFor("Northwind Trading")
        // The query is lowercase while the name is capitalised, so the search has to ignore case.
        phone.type("Search customers…", "bluefin")
        phone.waitGone("Northwind Trading")
        phone.waitFor("Bluefin Labs")
    }

    @Test
    fun aCustomerShowsItsSubscriptionsAndInvoices() {
        open("/customers/$northwind")
        phone.waitFor("Everything Pro")
        phone.waitFor("Lifetime Revenue")
        phone.waitFor("Open Invoices")
        phone.waitFor("NW-0002")
        phone.waitFor("NW-0001")
    }

    @Test
    fun anInvoiceOpensItsPdfFromTheServer() {
        open("/customers/$northwind")
        phone.tap("NW-0002")
        phone.waitFor("Invoice NW-0002")
        // Robolectric can't draw PDF pages: the fetched bytes land in the cache before rendering.
        val file = File(rule.activity.cacheDir, "invoice-27000000-0000-4000-8000-000000000002.pdf")
        // The file name is built from the invoice's id; the wait ends only once the file exists
        // and holds bytes.
        phone.waitUntil { file.exists() && file.length() > 0 }
        // ISO_8859_1 maps each byte to one char, so the binary PDF reads as text without
        // replacement characters and the header and printed lines can be searched.
        val text = file.readText(Charsets.ISO_8859_1)
        // The amount is checked as the PDF prints it, with two decimals and the currency code.
        assertTrue(text.startsWith("%PDF") && "Invoice NW-0002" in text && "Amount due: 3960.00 USD" in text)
    }

    @Test
    fun thePartnersListShowsPartnerCompanies() {
        open("/partners")
        phone.waitFor("Summit Channel Partners")
        // As on the customers list, a company that is not a partner is left off.
        assertFalse(phone.texts().contains("Harbor Health"))
    }

    @Test
    fun aPartnerShowsItsAccountsAndTakesAnotherOne() {
        open("/partners/$summit")
        phone.waitFor("Summit Channel Partners")
        phone.tap("Accounts")
        phone.waitFor("Northwind Trading")
        phone.waitFor("Bluefin Labs")
        phone.tap("Assign an account")
        phone.tap("Harbor Health")
        // assigned_partner_id on the company row is what ties an account to a partner.
        phone.waitUntil { field("companies", harbor, "assigned_partner_id") == summit }
        phone.waitFor("Harbor Health")
    }

    @Test
    fun aDeletedTicketLeavesTheServerAfterTheUndoWindowOnly() {
        // A ticket the tickets list hasn't loaded (opened from elsewhere) is deleted all the same.
        val fresh = "21000000-0000-4000-8000-000000000009"
        // The row goes straight into the server's table, so the app first meets this ticket on its
        // own page.
        servers.running.tables.rows("support_tickets").add(row("id" to fresh, "ticket_number" to 9, "subject" to "Password reset loops",
            "stage" to "new", "priority" to "low", "workspace_id" to "0b000000-0000-4000-8000-000000000001", "created_at" to "2025-01-07T09:00:00Z"))
        open("/tickets/$fresh")
        phone.waitFor("Password reset loops")
        phone.tap("Delete ticket")
        phone.tap("Delete")
        phone.waitFor("Ticket deleted")
        // Just after the notice, the row is still on the server: deletion waits out the undo
        // window, and the next wait sees it go.
        assertTrue(servers.running.tables.rows("support_tickets").any { Tables.text(it["id"]) == fresh })
        phone.waitUntil { servers.running.tables.rows("support_tickets").none { Tables.text(it["id"]) == fresh } }
    }

    @Test
    fun aTicketDeletedOnItsPageStaysOffTheList() {
        open("/tickets")
        phone.tap("Add SSO for the whole team")
        phone.tap("Delete ticket")
        phone.tap("Delete")
        phone.waitFor("Ticket deleted")
        phone.waitUntil { servers.running.tables.rows("support_tickets").none { Tables.text(it["subject"]) == "Add SSO for the whole team" } }
        // Another ticket showing proves the list has drawn, so the absence check that follows is
        // meaningful.
        phone.waitFor("Invoice shows the wrong amount")
        assertFalse(phone.texts().contains("Add SSO for the whole team"))
    }

    @Test
    fun aStageTheServerRefusesComesBackFromTheServer() {
        open("/tickets")
        phone.waitFor("Invoice shows the wrong amount")
        // The server no longer holds that ticket: the patch is refused and the list reloads.
        servers.running.tables.rows("support_tickets").removeAll { Tables.text(it["id"]) == ticket }
        // Here the stage is set from the list by a long press, not from the ticket's page.
        phone.longPress("Invoice shows the wrong amount")
        phone.tap("Solved (closed)")
        phone.waitFor("Failed to update ticket")
        // With ?.none compared to true, a null tickets list counts as false, so the wait lasts
        // until a list is loaded again and lacks the removed ticket.
        phone.waitUntil { TicketsStore.tickets?.none { it.id == ticket } == true }
    }

    @Test
    fun theNextKeyInANewTicketsSubjectMovesOnToItsDetails() {
        open("/tickets")
        phone.tap("New ticket")
        phone.type("What's wrong?", "Login page is blank")
        // The step presses enter on the subject field that holds this text.
        phone.step("enter Login page is blank")
        // Focus must leave the subject and land on some other text field, so both checks go by
        // focus rather than by label.
        rule.onNode(hasSetTextAction() and hasText("Login page is blank")).assertIsNotFocused()
        rule.onNode(hasSetTextAction() and isFocused()).assertExists()
    }

    @Test
    fun aTicketWithoutASubjectCannotBeCreated() {
        open("/tickets")
        phone.waitFor("Invoice shows the wrong amount")
        phone.tap("New ticket")
        // A subject of spaces counts as none: the form stays open and the server log shows no POST
        // to the tickets endpoint.
        phone.type("What's wrong?", "   ")
        phone.tap("Create Ticket")
        phone.waitFor("New ticket")
        assertTrue(servers.running.log.none { "POST https://api.example/api/tickets" in it })
    }

    @Test
    fun aCustomerIsRenamedFromTheList() {
        open("/customers")
        phone.longPress("Northwind Trading")
        phone.tap("Rename")
        // type finds the field by its current text, here the old name.
        phone.type("Northwind Trading", "Acme Northwind Trading")
        phone.tap("Save")
        phone.waitUntil { field("companies", northwind, "name") == "Acme Northwind Trading" }
        phone.waitFor("Acme Northwind Trading")
    }

    @Test
    fun aTicketsSubjectIsEdited() {
        open("/tickets/$ticket")
        phone.tap("Invoice shows the wrong amount")
        phone.waitFor("Subject")
        phone.type("Invoice shows the wrong amount", "Urgent: Invoice shows the wrong amount")
        phone.tap("Save")
        phone.waitUntil { field("support_tickets", ticket, "subject") == "Urgent: Invoice shows the wrong amount" }
        phone.waitFor("Urgent: Invoice shows the wrong amount")
    }

    @Test
    fun aTicketsSummaryTypedAndLeftAtOnceIsKept() {
        open("/tickets/$ticket")
        // The summary is changed and the screen left at once with back, with no save tap; the new
        // text must still reach the description column.
        phone.type("The January invoice bills 45 seats; we have 40.", "The January invoice bills 45 seats; we have 38.")
        phone.back()
        phone.waitUntil { field("support_tickets", ticket, "description") == "The January invoice bills 45 seats; we have 38." }
    }

    @Test
    fun ticketsAreFilteredFromTheFiltersSheet() {
        open("/tickets")
        phone.waitFor("Invoice shows the wrong amount")
        phone.tap("Filters")
        // Urgent as the only priority filter hides the first ticket and keeps the export one.
        phone.tap("Urgent")
        phone.back()
        phone.waitGone("Invoice shows the wrong amount")
        phone.waitFor("Export to CSV times out")
    }

    @Test
    fun ticketsAreSearchedInTheList() {
        open("/tickets")
        phone.type("Search tickets…", "export")
        phone.waitGone("Invoice shows the wrong amount")
        phone.waitFor("Export to CSV times out")
    }

    @Test
    fun ticketsAreSortedByNumberAndTheActiveSortFlips() {
        open("/tickets")
        phone.waitFor("Invoice shows the wrong amount")
        phone.tap("Filters")
        phone.tap("Ticket")
        // The store's filtered list is read directly: ticket numbers 1, 2, 3 after choosing
        // Ticket, then 3, 2, 1 after tapping the active sort, whose arrow turns from ↑ to ↓.
        phone.waitUntil { TicketsStore.filtered.map { it.ticketNumber } == listOf(1, 2, 3) }
        phone.tap("Ticket ↑")
        phone.waitFor("Ticket ↓")
        phone.waitUntil { TicketsStore.filtered.map { it.ticketNumber } == listOf(3, 2, 1) }
    }

    @Test
    fun customersAreFilteredByStatus() {
        open("/customers")
        phone.waitFor("Northwind Trading")
        phone.tap("Filters")
        // Prospect as the only status hides the first customer and keeps the second.
        phone.tap("Prospect")
        phone.back()
        phone.waitGone("Northwind Trading")
        phone.waitFor("Bluefin Labs")
    }

    @Test
    fun customerAmountsAreInTheWorkspacesCurrency() {
        val workspaces = servers.running.tables.rows("workspaces")
        // The first workspace row is replaced by a copy whose default_currency is the lowercase
        // eur; the store reports EUR and amounts format with the euro sign, so 3960 shows as
        // €3,960.
        workspaces[0] = JsonObject(workspaces[0] + ("default_currency" to JsonPrimitive("eur")))
        open("/customers")
        phone.waitFor("Northwind Trading")
        phone.waitUntil { CustomersStore.currency == "EUR" }
        phone.waitFor("€3,960")
    }

    @Test
    fun customersAreSortedByTheirContracts() {
        // This row ties the first document to the northwind company, giving it a contract, so
        // under the descending contracts sort it comes first.
        servers.running.tables.rows("document_companies").add(row("id" to "2f000000-0000-4000-8000-000000000001",
            "document_id" to Tables.text(servers.running.tables.rows("documents").first()["id"]), "company_id" to northwind))
        open("/customers")
        phone.waitFor("Northwind Trading")
        phone.tap("MRR", 2)
        phone.tap("Contracts")
        phone.waitUntil { CustomersStore.sort == CustomersStore.Sort.Contracts && CustomersStore.sorted.map { it.company.name } == listOf("Northwind Trading", "Bluefin Labs") }
    }

    @Test
    fun aPartnersTermIsEditedFromItsProfile() {
        open("/partners/$summit")
        // The fee shows as $500, the edit field holds 500 without the sign, and the saved column
        // reads back 750.
        phone.tap("$500")
        phone.type("500", "750")
        phone.tap("Save")
        phone.waitUntil { field("companies", summit, "intro_fee") == "750" }
        phone.waitFor("$750")
    }

    @Test
    fun aWordOrASecondPointDoesntShowInAPartnersRevenueShareAndADecimalSaves() {
        open("/partners/$summit")
        phone.tap("15%")
        phone.type("15", "twelve")
        // A word is refused as typed, so it never appears; a second decimal point is refused in
        // the same way.
        assertTrue(phone.texts().none { it == "twelve" })
        phone.type("15", "12.5.1")
        assertTrue(phone.texts().none { it == "12.5.1" })
        phone.type("15", "12.5")
        phone.tap("Save")
        // A single decimal point is accepted and saved with its fraction, 12.5.
        phone.waitUntil { field("companies", summit, "rev_share_pct") == "12.5" }
        phone.waitFor("12.5%")
    }

    @Test
    fun aTicketCommentShowsItsMentionsByName() {
        // A mention is stored in the body as @[name](id) and must show as @name.
        servers.running.tables.rows("comments").add(row("id" to "28000000-0000-4000-8000-000000000009", "entity_type" to "ticket",
            "entity_id" to ticket, "owner_id" to "0a1b2c3d-0000-4000-8000-000000000001", "body" to "Looping in @[Alex Kim](0a1b2c3d-0000-4000-8000-000000000002)",
            "created_at" to "2025-01-06T12:00:00Z"))
        open("/tickets/$ticket")
        phone.tap("Comments")
        phone.waitFor("Looping in @Alex Kim")
    }

    @Test
    fun aCommentTypedOnATicketIsKeptAcrossItsTabs() {
        open("/tickets/$ticket")
        phone.tap("Comments")
        phone.type("Add a comment…", "Refund approved by finance")
        // Switching tabs and back must keep the draft; the Comment tap then posts it.
        phone.tap("Overview")
        phone.tap("Comments")
        phone.tap("Comment")
        phone.waitUntil { servers.running.tables.rows("comments").any { Tables.text(it["body"]) == "Refund approved by finance" } }
        // A draft left unsent is its typist's: the next user to sign in finds the box empty.
        phone.type("Add a comment…", "Credit the March invoice")
        // signOut is a suspend function, so runBlocking waits for it to finish before the next
        // user signs in.
        runBlocking { rule.activity.signOut() }
        signIn("alex@everything.example")
        phone.waitFor("Account menu")
        phone.open("/tickets/$ticket")
        phone.tap("Comments")
        phone.waitFor("Refund approved by finance")
        assertFalse(phone.texts().contains("Credit the March invoice"))
    }

    @Test
    fun aPersonPartnersReferralLinkIsCreated() {
        val priya = "0e000000-0000-4000-8000-000000000003"
        val contacts = servers.running.tables.rows("contacts")
        val i = contacts.indexOfFirst { Tables.text(it["id"]) == priya }
        // The contact row is replaced by a copy marked is_partner, so the partners route opens
        // this person.
        contacts[i] = JsonObject(contacts[i] + ("is_partner" to JsonPrimitive(true)))
        open("/partners/$priya")
        phone.tap("Create a referral link")
        // ref_code starts out null; the code the server stores is then the text the screen must
        // show.
        phone.waitUntil { field("contacts", priya, "ref_code") != null }
        phone.waitFor(field("contacts", priya, "ref_code")!!)
    }

    @Test
    fun aPartnersReferralCodeIsCopied() {
        open("/partners/$summit")
        phone.tap("summit")
        phone.waitFor("Copied")
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)
        // The tap copies the code; the test reads it back from the clipboard's first item.
        assertEquals("summit", clipboard?.primaryClip?.getItemAt(0)?.text.toString())
        // The code stays on screen after the Copied notice.
        phone.waitFor("summit")
    }
}
