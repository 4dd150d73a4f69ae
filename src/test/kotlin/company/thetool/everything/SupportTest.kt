package company.thetool.everything

import company.thetool.everything.features.support.CustomersStore
import company.thetool.everything.features.support.TicketsStore
import company.thetool.everything.standins.Tables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File

/** Support: tickets (list, detail, create, update, delete), customers with their invoices, partners. */
class SupportTest : AppTest() {

    private val ticket = "21000000-0000-4000-8000-000000000001"
    private val northwind = "0d000000-0000-4000-8000-000000000001"
    private val harbor = "0d000000-0000-4000-8000-000000000003"
    private val summit = "0d000000-0000-4000-8000-000000000004"

    private fun row(table: String, id: String) = servers.running.tables.rows(table).single { Tables.text(it["id"]) == id }
    private fun field(table: String, id: String, key: String) = Tables.text(row(table, id)[key])

    @Before
    fun freshStores() {
        // The stores are one each for the app: start each test from the stand-ins' data, unfiltered.
        TicketsStore.search = ""
        TicketsStore.stageFilter = emptySet(); TicketsStore.priorityFilter = emptySet()
        TicketsStore.categoryFilter = emptySet(); TicketsStore.ownerFilter = emptySet()
        CustomersStore.data = null; CustomersStore.search = ""
    }

    @Test
    fun theTicketsListShowsTheWorkspacesTickets() {
        open("/tickets")
        phone.waitFor("Invoice shows the wrong amount")
        phone.waitFor("Export to CSV times out")
        phone.waitFor("Northwind Trading")
    }

    @Test
    fun aTicketShowsItsDetails() {
        open("/tickets/$ticket")
        phone.waitFor("Invoice shows the wrong amount")
        phone.waitFor("Billing")
        phone.waitFor("Open")
        phone.waitFor("#1")
        phone.waitFor("Jan 6, 2025")
    }

    @Test
    fun aLinkIsAddedToATicketAndRemoved() {
        open("/tickets/$ticket")
        phone.type("Paste a link…", "https://docs.example/refunds")
        phone.tap("Add link")
        phone.waitUntil { servers.running.tables.rows("entity_assets").any { Tables.text(it["url"]) == "https://docs.example/refunds" && Tables.text(it["entity_id"]) == ticket } }
        phone.tap("Remove https://docs.example/refunds")
        phone.waitUntil { servers.running.tables.rows("entity_assets").none { Tables.text(it["url"]) == "https://docs.example/refunds" } }
        phone.waitFor("Nothing attached yet.")
    }

    @Test
    fun aFileAttachedToATicketIsListedAfterReopening() {
        val file = java.io.File.createTempFile("refund-policy", ".pdf").apply { writeText("%PDF-1.4 refunds"); deleteOnExit() }
        open("/tickets/$ticket")
        phone.tap("Attach file")
        phone.pick(file)
        phone.waitUntil { servers.running.tables.rows("entity_assets").any { Tables.text(it["title"]) == file.name && Tables.text(it["entity_id"]) == ticket } }
        phone.open("/tickets")
        phone.open("/tickets/$ticket")
        phone.waitFor(file.name)
    }

    @Test
    fun aTicketCustomFieldGetsANewOptionWhichIsItsValue() {
        val region = "29000000-0000-4000-8000-000000000002"
        open("/tickets/$ticket")
        phone.tap("Properties")
        phone.tap("Region")
        phone.type("New option", "APAC")
        phone.tap("Add option")
        phone.waitUntil { "APAC" in row("custom_field_definitions", region)["options"].toString() }
        phone.waitUntil { servers.running.tables.rows("custom_field_values").any { Tables.text(it["field_id"]) == region && Tables.text(it["value"]) == "APAC" } }
        phone.waitFor("APAC")
    }

    @Test
    fun aNewTicketIsStoredAndOpened() {
        open("/tickets")
        phone.waitFor("Invoice shows the wrong amount")
        phone.tap("New ticket")
        phone.type("What's wrong?", "Login page is blank")
        phone.tap("Create Ticket")
        phone.waitUntil { servers.running.tables.rows("support_tickets").any { Tables.text(it["subject"]) == "Login page is blank" } }
        val created = servers.running.tables.rows("support_tickets").single { Tables.text(it["subject"]) == "Login page is blank" }
        assertEquals("medium", Tables.text(created["priority"]))
        phone.waitFor("Details")
        assertTrue(phone.texts().contains("Login page is blank"))
    }

    @Test
    fun choosingAStageOnATicketStoresIt() {
        open("/tickets/$ticket")
        phone.waitFor("Invoice shows the wrong amount")
        phone.tap("Open")
        phone.tap("Solved (closed)")
        phone.waitUntil { field("support_tickets", ticket, "stage") == "solved" }
        phone.waitFor("Solved")
    }

    @Test
    fun theCustomersListShowsCompaniesWithBilling() {
        open("/customers")
        phone.waitFor("Northwind Trading")
        phone.waitFor("Bluefin Labs")
        assertFalse(phone.texts().contains("Harbor Health"))
    }

    @Test
    fun customersAreSearchedByName() {
        open("/customers")
        phone.waitFor("Northwind Trading")
        phone.type("Search customers…", "bluefin")
        phone.waitGone("Northwind Trading")
        phone.waitFor("Bluefin Labs")
    }

    @Test
    fun aCustomerShowsItsSubscriptionsAndInvoices() {
        open("/customers/$northwind")
        phone.waitFor("Everything Pro")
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
        phone.waitUntil { file.exists() && file.length() > 0 }
        val text = file.readText(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF") && "Invoice NW-0002" in text && "Amount due: 3960.00 USD" in text)
    }

    @Test
    fun thePartnersListShowsPartnerCompanies() {
        open("/partners")
        phone.waitFor("Summit Channel Partners")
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
        phone.waitUntil { field("companies", harbor, "assigned_partner_id") == summit }
        phone.waitFor("Harbor Health")
    }

    @Test
    fun aDeletedTicketLeavesTheServerAfterTheUndoWindowOnly() {
        open("/tickets/$ticket")
        phone.tap("Delete ticket")
        phone.tap("Delete")
        phone.waitFor("Ticket deleted")
        assertTrue(servers.running.tables.rows("support_tickets").any { Tables.text(it["id"]) == ticket })
        phone.waitUntil { servers.running.tables.rows("support_tickets").none { Tables.text(it["id"]) == ticket } }
    }

    @Test
    fun aStageTheServerRefusesComesBackFromTheServer() {
        open("/tickets")
        phone.waitFor("Invoice shows the wrong amount")
        // The server no longer holds that ticket: the patch is refused and the list reloads.
        servers.running.tables.rows("support_tickets").removeAll { Tables.text(it["id"]) == ticket }
        phone.longPress("Invoice shows the wrong amount")
        phone.tap("Solved (closed)")
        phone.waitFor("Failed to update ticket")
        phone.waitUntil { TicketsStore.tickets?.none { it.id == ticket } == true }
    }

    @Test
    fun aTicketWithoutASubjectCannotBeCreated() {
        open("/tickets")
        phone.waitFor("Invoice shows the wrong amount")
        phone.tap("New ticket")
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
}
