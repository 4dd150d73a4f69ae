/*
 * Drives the finance screens through the shared test base. Each test first uses put to seed JSON
 * answers at product API paths, then opens an in-app address and asserts on visible texts through
 * phone. Seeding comes before open so the first load finds the data. The refresh test replaces the
 * vendor list only after the first list is shown, so the new vendor can appear only through a
 * second fetch.
 */
package company.thetool.everything

import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** Finance: the landing screen, a vendor and an income customer, from the product API stand-in. */
class FinanceTest : AppTest() {

    /**
     * Seeds one vendor three ways: in the vendor list, in the expense list, and under the vendor's
     * own expenses path, wrapped in an expenses object. Dating the expense today keeps it inside
     * the current month, which the landing screen's this-month spend depends on.
     */
    private fun seedVendor() {
        val today = LocalDate.now()
        put("/api/finance/vendors", """[{"id":"v1","name":"Acme Cloud","category":"Hosting","is_active":true}]""")
        put("/api/finance/expenses", """[{"id":"e1","vendor_id":"v1","amount":120.5,"currency":"USD","date":"$today","payment_status":"paid"}]""")
        put("/api/finance/vendors/v1/expenses", """{"expenses":[{"id":"e1","vendor_id":"v1","amount":120.5,"currency":"USD","date":"$today"}]}""")
    }

    @Test
    fun theLandingScreenListsVendorsWithThisMonthsSpend() {
        seedVendor()
        open("/finance")
        phone.tap("Finance")
        phone.tap("Expenses")
        phone.waitFor("Acme Cloud")
        phone.waitFor("this month")
    }

    @Test
    fun aVendorShowsItsExpenses() {
        seedVendor()
        open("/finance/vendors/v1")
        phone.waitFor("Acme Cloud")
        // The vendor-specific expenses path holds one expense, so the page must not fall back to
        // its empty-spend message.
        assertFalse(phone.texts().contains("No spend recorded for this vendor."))
    }

    @Test
    fun anIncomeCustomerShowsItsDocuments() {
        put("/api/finance/income", """{"displayCurrency":"EUR","documents":[
            {"id":"d1","navKey":"northwind","clientName":"Northwind Trading","number":"INV-7","total":900,"customer":{"companyName":"Northwind Trading"}},
            {"id":"d2","navKey":"other","clientName":"Someone Else","hidden":false}]}""")
        open("/finance/customers/northwind")
        phone.waitFor("Northwind Trading")
        // The second document has another navKey, so the customer page, filtered by the key in its
        // address, must leave it out.
        assertFalse(phone.texts().any { "Someone Else" in it })
    }

    @Test
    fun pullingTheLandingScreenDownLoadsItAgain() {
        seedVendor()
        open("/finance")
        phone.tap("Finance")
        phone.tap("Expenses")
        phone.waitFor("Acme Cloud")
        put("/api/finance/vendors", """[{"id":"v1","name":"Acme Cloud","is_active":true},{"id":"v2","name":"Bright Mail","is_active":true}]""")
        // The second vendor is served only from this point on, so its showing proves that the
        // downward swipe fetched again.
        phone.swipe("Acme Cloud", "down", 300f)
        phone.waitFor("Bright Mail")
    }

    /** The customer's key (its name, with a slash and a percent sign here) comes through the page's address as it was. */
    @Test
    fun anIncomeDocumentOpensItsCustomersDocuments() {
        put("/api/finance/income", """{"displayCurrency":"USD","documents":[
            {"id":"d1","navKey":"Northwind A/S 100%","clientName":"Northwind Trading","number":"INV-7","type":305,"amount":900,"currency":"USD","date":"${LocalDate.now()}","customer":{"companyName":"Northwind Trading"}},
            {"id":"d2","navKey":"Northwind A/S 100%","clientName":"Northwind Trading","number":"INV-8","type":305,"amount":400,"currency":"USD","date":"${LocalDate.now()}","customer":{"companyName":"Northwind Trading"}}]}""")
        open("/finance")
        phone.tap("Finance")
        phone.tap("Income")
        phone.tap("Invoice INV-7")
        // Both documents carry the same key with its slash and percent sign, so the customer page
        // must match both of them.
        phone.waitFor("2 documents")
        phone.waitFor("Invoice INV-8")
    }

    /** A vendor that isn't there is not a vendor with no spend. */
    @Test
    fun anUnknownVendorIsNoVendor() {
        open("/finance/vendors/v404")
        phone.waitFor("Vendor")
        // waitFor with a 3,000 ms limit is expected to throw, and runCatching turns that into a
        // failure result: the empty-spend message never appeared.
        assertTrue(runCatching { phone.waitFor("No spend recorded for this vendor.", 3_000) }.isFailure)
    }
}
