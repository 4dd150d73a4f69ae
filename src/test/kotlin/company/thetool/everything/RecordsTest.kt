/*
 * Drives the app's people and company screens through Compose UI tests and checks both what the
 * screen shows and what reaches the backing tables or the stored JSON responses under
 * servers.running. Each test seeds rows or responses, opens a route or signs in, works the UI
 * through phone and rule, and then waits on table state with waitForStandIn before it asserts.
 * Table reads and seeds hold the lock on servers.running.tables, and most reads go through rows
 * and row below. Clickable nodes that share a label with another control are reached as the last
 * match, which the tests treat as the sheet or dialog button on top.
 */
package company.thetool.everything

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import company.thetool.everything.standins.Tables
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** People and companies: the lists, a record's page and its tabs, editing, creating and deleting, and search. */
class RecordsTest : AppTest() {

    /**
     * Id of the seeded person shown as Maya Chen, VP Operations at Northwind Trading. It is used
     * both as a route segment and to match contact_id and entity_id columns.
     */
    private val maya = "0e000000-0000-4000-8000-000000000001"
    /**
     * Id of the seeded company Harbor Health, whose page shows harborhealth.example, the assignee
     * Alex Kim and an empty parent company.
     */
    private val harbor = "0d000000-0000-4000-8000-000000000003"

    /**
     * Copies a table's rows into a new list while holding the tables' lock, so callers can filter
     * and search it after the lock is released. Iterating the shared list itself outside the lock
     * would race with writes made while the test runs.
     */
    private fun rows(table: String) = synchronized(servers.running.tables) { servers.running.tables.rows(table).toList() }

    /**
     * Finds a row by its id column, read as text through Tables.text, or returns null when none
     * matches. The deletion tests rely on that null. The pair-taking row(...) calls used for
     * seeding have a different signature, so they resolve to another overload.
     */
    private fun row(table: String, id: String): JsonObject? = rows(table).firstOrNull { Tables.text(it["id"]) == id }

    @Test
    fun thePeopleListShowsEachPersonWithTitleAndCompany() {
        open("/people")
        phone.waitFor("Maya Chen")
        // A list row's second line joins job title and company with " · ". The person page shows
        // the same pair as "X at Y".
        phone.waitFor("VP Operations · Northwind Trading")
        phone.waitFor("Priya Raman")
    }

    @Test
    fun theCompanyListShowsEachCompanyWithDomainAndIndustry() {
        open("/companies")
        phone.waitFor("Northwind Trading")
        // For companies the second line joins the domain and the industry.
        phone.waitFor("bluefin.example · Software")
        phone.waitFor("Harbor Health")
    }

    @Test
    fun aPersonPageOpensFromTheListAndShowsTheRelationsTab() {
        // The JSON array stored under the tasks endpoint key is what the app receives for its
        // tasks. The task is tied to Maya through linked_entity_type contact and her id, so it
        // should appear under her Relations tab.
        servers.running.resources.store["api.example/api/tasks"] = Json.parseToJsonElement(
            """[{"id":"t1","title":"Send the proposal","status":"open","linked_entity_type":"contact","linked_entity_id":"$maya"}]""",
        )
        open("/people")
        // The page is reached by tapping the list row rather than opening the route, so navigation
        // from the list is covered too.
        phone.tap("Maya Chen")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Relations")
        phone.waitFor("Send the proposal")
    }

    @Test
    fun anEducationAddedOnAPersonsPageIsSaved() {
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Relations")
        phone.waitFor("Education")
        // Experience's Add comes first, then Education's.
        rule.onAllNodes(hasText("Add") and hasClickAction())[1].performClick()
        // The fields are found by their placeholders. The year goes into the one whose hint reads
        // "e.g., 2014".
        phone.type("Select or type a school...", "Lund University")
        phone.type("e.g., Bachelor of Science", "MSc")
        phone.type("e.g., 2014", "2012")
        // The last clickable Add is taken as the form's confirm button, not a section's Add.
        rule.onAllNodes(hasText("Add") and hasClickAction()).onLast().performClick()
        // The test waits for the row to be written, then reads that same row. The year typed as
        // 2012 is expected to be stored in start_date as the plain text "2012".
        waitForStandIn { rows("person_education").any { Tables.text(it["school_name"]) == "Lund University" } }
        val saved = rows("person_education").first { Tables.text(it["school_name"]) == "Lund University" }
        assertEquals("MSc", Tables.text(saved["degree"]))
        assertEquals("2012", Tables.text(saved["start_date"]))
        // Read back from where it was written.
        phone.waitFor("Lund University · MSc")
    }

    @Test
    fun anEducationEntrysYearsComeBackOnEditAndStayAfterUpdate() {
        // Seeded with both years and sort_order 0. Only the degree changes below, so the years
        // survive the update only if the edit form loads them and sends them back.
        synchronized(servers.running.tables) {
            servers.running.tables.rows("person_education").add(row("id" to "ed-1", "contact_id" to maya, "school_name" to "Lund University", "start_date" to "2011", "end_date" to "2013", "sort_order" to 0))
        }
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Relations")
        phone.tap("Lund University")
        phone.waitFor("Edit education")
        phone.type("e.g., Bachelor of Science", "MSc")
        phone.tap("Update")
        // The wait is on the degree, so by the time the years are read the update has landed.
        waitForStandIn { Tables.text(row("person_education", "ed-1")?.get("degree")) == "MSc" }
        // Both column names go through Tables.text, so one assertion compares start and end
        // together.
        assertEquals(listOf("2011", "2013"), listOf("start_date", "end_date").map { Tables.text(row("person_education", "ed-1")!![it]) })
    }

    @Test
    fun anEducationEntryIsRemovedFromAPersonsPage() {
        synchronized(servers.running.tables) {
            servers.running.tables.rows("person_education").add(row("id" to "ed-1", "contact_id" to maya, "school_name" to "Lund University", "sort_order" to 0))
        }
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Relations")
        // The entry's menu is reached by the label of its options button.
        phone.tap("Options for Lund University")
        phone.tap("Remove")
        // The store row must be gone first, then the entry's text must leave the screen.
        waitForStandIn { row("person_education", "ed-1") == null }
        phone.waitGone("Lund University")
    }

    @Test
    fun aCurrentRoleAddedOnAPersonsPageShowsAsTheirTitle() {
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Relations")
        phone.waitFor("Experience")
        // The first Add on Relations belongs to Experience.
        phone.tap("Add")
        phone.type("e.g., Senior Software Engineer", "Chief Operating Officer")
        phone.type("Select or type a company...", "Northwind Trading")
        // Marking the role current is what makes its title the person's title, as the check below
        // expects.
        phone.tap("Currently working here")
        phone.tap("Add")
        phone.waitFor("Experience added")
        // The role's title is copied onto the person, and their page shows it at once.
        phone.waitGone("VP Operations at Northwind Trading")
    }

    @Test
    fun aTaskMadeOnAPersonsPageShowsUnderRelationsAtOnce() {
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Relations")
        // The seeded task is already listed before a new one is made.
        phone.waitFor("Send renewal proposal to Maya")
        phone.tap("Task")
        phone.waitFor("Task type")
        // No task type is picked, so the new task shows with the "Custom Task" label without a
        // reload.
        rule.onAllNodes(hasText("Create task") and hasClickAction()).onLast().performClick()
        phone.waitFor("Custom Task")
    }

    @Test
    fun aTagIsAddedToAPersonAndRemoved() {
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Add tag")
        phone.type("Search tags...", "Board member")
        phone.tap("Create \"Board member\"")
        // Adding the tag writes an entity_tags join row on Maya. The removal below is checked by
        // that row going away.
        waitForStandIn { rows("entity_tags").any { Tables.text(it["entity_id"]) == maya } }
        phone.waitFor("Board member")
        phone.tap("Remove Board member")
        waitForStandIn { rows("entity_tags").none { Tables.text(it["entity_id"]) == maya } }
    }

    @Test
    fun aNewStatusOptionIsCreatedPickedAndRenamed() {
        // Id of the seeded person shown as Liam Ortiz, Procurement Lead at Northwind Trading, with
        // status Active.
        val liam = "0e000000-0000-4000-8000-000000000002"
        open("/people/$liam")
        phone.waitFor("Procurement Lead at Northwind Trading")
        // Tapping the current status chip opens the status picker.
        phone.tap("Active")
        phone.type("Search status...", "Evaluating")
        phone.tap("Create \"Evaluating\"")
        // The label "Evaluating" is stored on the contact as the lowercase key "evaluating".
        waitForStandIn { row("contacts", liam)?.let { Tables.text(it["status"]) } == "evaluating" }
        phone.tap("Evaluating")
        phone.tap("Edit Evaluating")
        // The field is found by its current text, then committed through the node that now holds
        // the new text "Trialling".
        rule.onNode(hasSetTextAction() and hasText("Evaluating")).performTextReplacement("Trialling")
        rule.onNode(hasSetTextAction() and hasText("Trialling")).performImeAction()
        // The rename is checked in record_statuses by its label. The contact's status key is not
        // checked again.
        waitForStandIn { rows("record_statuses").any { Tables.text(it["label"]) == "Trialling" } }
    }

    @Test
    fun aPersonsDepartmentIsPickedAndASourceCreatedFromTheirLists() {
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        // The index picks one of several "Show" nodes on the page.
        phone.tap("Show", 1)
        phone.tap("No department")
        phone.tap("Operations")
        // The picked department label "Operations" is stored as "operations".
        waitForStandIn { row("contacts", maya)?.let { Tables.text(it["department"]) } == "operations" }
        phone.tap("No source")
        phone.type("Search sources...", "Webinar")
        phone.tap("Create \"Webinar\"")
        // The source is stored as a JSON array of keys. The check compares its exact string form,
        // so "Webinar" must come back as ["webinar"] with no other entries.
        waitForStandIn { row("contacts", maya)?.get("source")?.toString() == "[\"webinar\"]" }
    }

    @Test
    fun aPersonsTimeZoneIsAddedFromTheEmptyFieldsAndPicked() {
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        // Maya has none: the catalog hides the time zone until it is added among the empty fields.
        phone.tap("Show", 1)
        phone.tap("More fields...")
        phone.tap("Timezone")
        // Back closes the fields sheet so the newly shown "Pick a time zone" row can be tapped.
        phone.back()
        phone.tap("Pick a time zone")
        phone.tap("Japan Standard Time - Tokyo")
        // The picked option "Japan Standard Time - Tokyo" is saved as the zone id Asia/Tokyo.
        waitForStandIn { row("contacts", maya)?.let { Tables.text(it["timezone"]) } == "Asia/Tokyo" }
        // In the property row and in the strip under the hero card.
        phone.waitUntil { phone.texts().count { it == "Tokyo (GMT+9)" } == 2 }
    }

    @Test
    fun aCustomFieldIsCreatedOnAPersonAndGivenAValue() {
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Add field")
        // A new field's name is typed into the field holding "Field name..." and committed with
        // the keyboard action, without a separate save button.
        rule.onNode(hasSetTextAction() and hasText("Field name...")).performTextReplacement("Region")
        rule.onNode(hasSetTextAction() and hasText("Region")).performImeAction()
        // The definition must be scoped to contacts through entity_type, not only named Region.
        waitForStandIn { rows("custom_field_definitions").any { Tables.text(it["name"]) == "Region" && Tables.text(it["entity_type"]) == "contact" } }
        phone.tap("Add value...")
        // onNode without a text matcher needs exactly one editable field on screen. A second field
        // would make the lookup fail.
        rule.onNode(hasSetTextAction()).performTextReplacement("EMEA")
        rule.onNode(hasSetTextAction()).performImeAction()
        // The value is stored per record in custom_field_values, keyed by Maya's id.
        waitForStandIn { rows("custom_field_values").any { Tables.text(it["entity_id"]) == maya && Tables.text(it["value"]) == "EMEA" } }
    }

    @Test
    fun anExperienceIsMadeThePersonsPrimaryRole() {
        synchronized(servers.running.tables) {
            // The side role is seeded with is_primary false, so the change below comes only from
            // "Make primary".
            servers.running.tables.rows("person_experiences").add(row("id" to "pe-1", "contact_id" to maya, "title" to "Board Advisor", "company_name" to "Harbor Health", "is_primary" to false))
        }
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Relations")
        phone.tap("Role of Board Advisor")
        phone.tap("Make primary")
        // Making a role primary copies its title onto the person's job_title.
        waitForStandIn { row("contacts", maya)?.let { Tables.text(it["job_title"]) } == "Board Advisor" }
        // Tables.text gives the boolean's text form, so the check compares "true".
        assertEquals("true", Tables.text(row("person_experiences", "pe-1")!!["is_primary"]))
    }

    @Test
    fun aPersonsRolesAreGroupedByCompanyWithTheirMonthsAndTenure() {
        synchronized(servers.running.tables) {
            // pe-1 runs at Harbor Health from Jan 2015 to Mar 2019. pe-2 at Bluefin Labs falls
            // inside that span (Mar 2017 to Feb 2018). pe-3 starts at Harbor Health two weeks
            // after pe-1 ends.
            servers.running.tables.rows("person_experiences").addAll(listOf(
                row("id" to "pe-1", "contact_id" to maya, "title" to "Analyst", "company_name" to "Harbor Health", "start_date" to "2015-01-10", "end_date" to "2019-03-01"),
                row("id" to "pe-2", "contact_id" to maya, "title" to "Consultant", "company_name" to "Bluefin Labs", "start_date" to "2017-03-15", "end_date" to "2018-02-20"),
                row("id" to "pe-3", "contact_id" to maya, "title" to "Director", "company_name" to "Harbor Health", "start_date" to "2019-03-15", "end_date" to "2021-06-20"),
            ))
        }
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Relations")
        // Tenure counts both end months: Mar 2019 through Jun 2021 is 12×2 + (6−3) + 1 = 28
        // months, shown as "2 yrs 4 mos", even though the exact span is 2 years 3 months and 5
        // days.
        phone.waitFor("Mar 2019 – Jun 2021 · 2 yrs 4 mos")
        // Harbor Health's two roles run on with no gap, so they stay together ahead of the side role at Bluefin Labs.
        val t = phone.texts()
        // Within Harbor Health the newer role, Director, comes first.
        assertTrue(t.toString(), t.indexOf("Director at Harbor Health") < t.indexOf("Analyst at Harbor Health"))
        assertTrue(t.toString(), t.indexOf("Analyst at Harbor Health") < t.indexOf("Consultant at Bluefin Labs"))
    }

    @Test
    fun anotherEmailIsAddedToAPerson() {
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Add email")
        phone.type("name@company.com", "maya.chen@home.example")
        rule.onAllNodes(hasText("Add") and hasClickAction()).onLast().performClick()
        // The address is added as a contact_emails row tied to Maya, not written over her main
        // email.
        waitForStandIn { rows("contact_emails").any { Tables.text(it["email"]) == "maya.chen@home.example" && Tables.text(it["contact_id"]) == maya } }
        phone.waitFor("maya.chen@home.example")
    }

    @Test
    fun undoingAPersonsEnrichmentPutsBackWhatItKept() {
        // The snapshot holds what the last enrichment replaced. Undoing it should write job_title
        // back from it.
        servers.running.resources.store["api.example/api/contacts/$maya/enrichment-snapshot"] =
            Json.parseToJsonElement("""{"snapshot":{"job_title":"Operations Director"}}""")
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        action("Undo enrichment")
        phone.waitFor("Undo the last enrichment?")
        // The confirm button shares the action's label, so the last clickable match is taken.
        rule.onAllNodes(hasText("Undo enrichment") and hasClickAction()).onLast().performClick()
        waitForStandIn { row("contacts", maya)?.let { Tables.text(it["job_title"]) } == "Operations Director" }
        // The hero line picks up the restored title with the company unchanged.
        phone.waitFor("Operations Director at Northwind Trading")
    }

    @Test
    fun aPersonsJobTitleIsEditedInPlace() {
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        // Tapping the title turns it into an editable field. The replacement is then committed
        // through the field's new text.
        phone.tap("VP Operations")
        rule.onNode(hasSetTextAction() and hasText("VP Operations")).performTextReplacement("COO")
        rule.onNode(hasSetTextAction() and hasText("COO")).performImeAction()
        waitForStandIn { row("contacts", maya)?.let { Tables.text(it["job_title"]) } == "COO" }
        phone.waitFor("COO at Northwind Trading")
    }

    @Test
    fun aPhoneTypedInPlaceIsSavedWhenAnotherTabIsOpened() {
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        // The phone is typed but never committed with the keyboard action. Opening another tab has
        // to save the pending edit.
        phone.tap("+1 206 555 0101")
        phone.type("+1 206 555 0101", "+1 206 555 0199")
        phone.tap("Activity")
        waitForStandIn { row("contacts", maya)?.let { Tables.text(it["phone"]) } == "+1 206 555 0199" }
    }

    @Test
    fun aLocationTypedAfterThePhoneAboveIsEmptiedIsSavedAsTheLocation() {
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("+1 206 555 0101")
        // Typing an empty value clears the phone.
        phone.type("+1 206 555 0101", "")
        // Location opened as the emptied phone's row goes, so the rows below it move up.
        phone.tap("Seattle, WA", 2)
        // The cleared phone must read as null through Tables.text, not as an empty string.
        waitForStandIn { row("contacts", maya)?.let { Tables.text(it["phone"]) } == null }
        phone.type("Seattle, WA", "Portland, OR")
        // The location is committed with the keyboard action on the field that now holds the new
        // text.
        rule.onNode(hasSetTextAction() and hasText("Portland, OR")).performImeAction()
        waitForStandIn { row("contacts", maya)?.let { Tables.text(it["location"]) } == "Portland, OR" }
        // Editing location must leave the stored headline as it was.
        assertEquals("VP Operations at Northwind Trading", Tables.text(row("contacts", maya)!!["headline"]))
    }

    @Test
    fun aCompanysIndustryTypedInPlaceAndLeftAtOnceIsSaved() {
        open("/companies")
        phone.tap("Harbor Health")
        phone.tap("Healthcare")
        // The industry is typed and the page is left at once with back, without a keyboard commit.
        phone.type("Healthcare", "Medical devices")
        phone.back()
        phone.waitFor("harborhealth.example · Medical devices")
        // The list already shows the new industry, so the row is read without another wait.
        assertEquals("Medical devices", Tables.text(row("companies", harbor)!!["industry"]))
    }

    @Test
    fun editingAPersonsNameSavesItWithTheSurname() {
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Maya Chen")
        rule.onNode(hasSetTextAction() and hasText("Maya Chen")).performTextReplacement("Maya Lindqvist")
        rule.onNode(hasSetTextAction() and hasText("Maya Lindqvist")).performImeAction()
        // The full name is saved as typed.
        waitForStandIn { row("contacts", maya)?.let { Tables.text(it["name"]) } == "Maya Lindqvist" }
        // The surname "Lindqvist" is taken from the full name and stored in last_name.
        assertEquals("Lindqvist", Tables.text(row("contacts", maya)!!["last_name"]))
        phone.waitFor("Maya Lindqvist")
    }

    @Test
    fun movingAPersonToAnotherCompanyInTheEditSheetSavesIt() {
        val liam = "0e000000-0000-4000-8000-000000000002"
        open("/people/$liam")
        phone.waitFor("Procurement Lead at Northwind Trading")
        action("Edit")
        phone.waitFor("Edit person")
        // Among the clickable "Northwind Trading" nodes, the last is taken as the sheet's company
        // picker.
        rule.onAllNodes(hasText("Northwind Trading") and hasClickAction()).onLast().performClick()
        phone.type("Search companies...", "Blue")
        phone.waitFor("Bluefin Labs")
        rule.onAllNodes(hasText("Bluefin Labs") and hasClickAction()).onLast().performClick()
        rule.onAllNodes(hasText("Save") and hasClickAction()).onLast().performClick()
        // The expected value is the id of Bluefin Labs, the company picked above.
        waitForStandIn { row("contacts", liam)?.let { Tables.text(it["company_id"]) } == "0d000000-0000-4000-8000-000000000002" }
    }

    @Test
    fun aNewPersonIsSavedAndOpens() {
        open("/people")
        phone.waitFor("Maya Chen")
        phone.tap("New person")
        // First and last names go into separate fields and are saved joined as "Nora Quist".
        phone.type("e.g., John", "Nora")
        phone.type("e.g., Doe", "Quist")
        phone.tap("Create")
        waitForStandIn { rows("contacts").any { Tables.text(it["name"]) == "Nora Quist" } }
        val nora = rows("contacts").first { Tables.text(it["name"]) == "Nora Quist" }
        // last_name holds only the second part.
        assertEquals("Quist", Tables.text(nora["last_name"]))
        // The empty job title prompt shows that the new person's page opened.
        phone.waitFor("Add job title...")
        // Made in the caller's workspace, she is offered in a sequence's enroll picker.
        phone.open("/sequences/1e000000-0000-4000-8000-000000000010")
        phone.tap("Add people")
        phone.tap("Nora Quist")
        // The enroll picker's Next button counts the picked people, here one.
        phone.waitFor("Next (1)")
    }

    @Test
    fun aNewCompanyIsSavedOpensAndIsMovedFromTheBoardsNoStatusColumn() {
        open("/companies")
        phone.waitFor("Northwind Trading")
        phone.tap("New company")
        phone.type("Company name...", "Kestrel Freight")
        phone.tap("Create")
        waitForStandIn { rows("companies").any { Tables.text(it["name"]) == "Kestrel Freight" } }
        phone.waitFor("Kestrel Freight")
        // Its status left alone, the No status chip lists it, and it is on the board's No status column (after the bucket cards), counted;
        // the Customer column, which the chip leaves out, counts none.
        phone.back()
        // The "No status" chip narrows the list, so Northwind Trading, which has a status, leaves
        // it.
        phone.tap("No status")
        phone.waitGone("Northwind Trading")
        phone.waitFor("Kestrel Freight")
        phone.tap("Board view")
        // Returns the two texts after the last "No status" on screen, the board column header: its
        // count and then its first card. lastIndexOf skips the chip that carries the same label
        // earlier in the list.
        fun noStatus() = phone.texts().let { t -> t.drop(t.lastIndexOf("No status") + 1).take(2) }
        // The text right after the last "Customer" is that column's count.
        phone.waitUntil { noStatus() == listOf("1", "Kestrel Freight") && phone.texts().let { t -> t[t.lastIndexOf("Customer") + 1] } == "0" }
        // A long press on the card offers the columns it can move to.
        phone.longPress("Kestrel Freight")
        phone.tap("Customer")
        waitForStandIn { rows("companies").any { Tables.text(it["name"]) == "Kestrel Freight" && Tables.text(it["status"]) == "customer" } }
        // After the move the No status column counts 0 and no longer holds the card.
        phone.waitUntil { noStatus().first() == "0" && "Kestrel Freight" !in noStatus() }
        // The chip dropped and a search typed, a column counts the cards the search leaves it (Northwind is a customer too).
        phone.tap("No status")
        // The search narrows Customer to the new company, so its count falls to 1.
        phone.type("Search", "Kestrel")
        phone.waitUntil { phone.texts().let { t -> t.drop(t.lastIndexOf("Customer") + 1).take(2) } == listOf("1", "Kestrel Freight") }
    }

    @Test
    fun deletingACompanyFromItsPageRemovesIt() {
        open("/companies/$harbor")
        phone.waitFor("harborhealth.example")
        action("Delete")
        phone.waitFor("Delete Harbor Health?")
        // The dialog's button, not the bar's action of the same name.
        rule.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performClick()
        // Deletion is checked by the company's row being gone.
        waitForStandIn { row("companies", harbor) == null }
    }

    @Test
    fun deletingAPersonFromTheirPageRemovesThemAndGoesBack() {
        open("/people")
        phone.tap("Maya Chen")
        phone.waitFor("VP Operations at Northwind Trading")
        action("Delete")
        phone.waitFor("Delete Maya Chen?")
        rule.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performClick()
        waitForStandIn { row("contacts", maya) == null }
        // After the delete the page returns to the list, where other people are still shown.
        phone.waitFor("Priya Raman")
    }

    @Test
    fun mergingAPersonIntoAnotherRemovesThemAndMovesTheirEmail() {
        val liam = "0e000000-0000-4000-8000-000000000002"
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        action("Merge")
        // Searching the picker by "liam" and tapping him merges Maya into Liam at once.
        phone.type("Search people...", "liam")
        phone.tap("Liam Ortiz")
        // Maya's row is removed by the merge.
        waitForStandIn { row("contacts", maya) == null }
        // Liam ends with two contact_emails rows, so Maya's address moves to him rather than being
        // dropped.
        assertEquals(2, rows("contact_emails").count { Tables.text(it["contact_id"]) == liam })
        phone.waitFor("Procurement Lead at Northwind Trading")
        // Maya's address, number, task and ticket are Liam's.
        phone.waitFor("maya@northwind.example")
        phone.waitFor("+1 206 555 0101")
        phone.tap("Relations")
        phone.waitFor("Send renewal proposal to Maya")
        // The seeded ticket now shows Liam as its person.
        phone.open("/tickets/21000000-0000-4000-8000-000000000001")
        phone.waitFor("Liam Ortiz")
        phone.open("/people")
        phone.waitFor("Liam Ortiz")
        // The list no longer names Maya.
        assertFalse(phone.texts().contains("Maya Chen"))
    }

    @Test
    fun aPersonSharingAnotherPersonsEmailIsListedAsAPossibleDuplicateAndOpens() {
        synchronized(servers.running.tables) {
            servers.running.tables.rows("contacts").add(row("id" to "0e000000-0000-4000-8000-0000000000d1", "name" to "M. Chen", "email" to "MAYA@northwind.example",
                "job_title" to "Ops lead", "workspace_id" to "0b000000-0000-4000-8000-000000000001"))
        }
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Relations")
        phone.waitFor("Possible duplicates")
        phone.tap("M. Chen")
        // The duplicate opens its own page, shown by its title "Ops lead".
        phone.waitFor("Ops lead")
    }

    @Test
    fun undoingACompanysEnrichmentPutsBackWhatItKept() {
        servers.running.resources.store["api.example/api/companies/$harbor/enrichment-snapshot"] =
            Json.parseToJsonElement("""{"snapshot":{"domain":"harbor.example"}}""")
        open("/companies/$harbor")
        phone.waitFor("harborhealth.example")
        action("Undo enrichment")
        phone.waitFor("Undo the last enrichment?")
        rule.onAllNodes(hasText("Undo enrichment") and hasClickAction()).onLast().performClick()
        // After the undo the domain reads "harbor.example" again.
        waitForStandIn { row("companies", harbor)?.let { Tables.text(it["domain"]) } == "harbor.example" }
        phone.waitFor("harbor.example")
    }

    @Test
    fun aCompanyPageShowsItsTabsAndADocumentLinkedToItWhichOpens() {
        val northwind = "0d000000-0000-4000-8000-000000000001"
        synchronized(servers.running.tables) {
            // The join row links the seeded document to Northwind Trading, so it shows under the
            // company's Documents tab.
            servers.running.tables.rows("document_companies").add(row("document_id" to "1c000000-0000-4000-8000-000000000010", "company_id" to northwind))
        }
        open("/companies/$northwind")
        phone.waitFor("Seattle, WA")
        // The People tab label carries its count, here 2.
        assertTrue(phone.texts().containsAll(listOf("Overview", "People 2", "Payments", "Tickets")))
        phone.tap("Documents")
        phone.tap("Northwind order form")
        phone.waitFor("Recipients (1)")
    }

    @Test
    fun backFromADocumentOpenedFromACompanysDocumentsTabLandsOnThatTab() {
        val northwind = "0d000000-0000-4000-8000-000000000001"
        synchronized(servers.running.tables) {
            servers.running.tables.rows("document_companies").add(row("document_id" to "1c000000-0000-4000-8000-000000000010", "company_id" to northwind))
        }
        open("/companies/$northwind")
        phone.tap("Documents")
        phone.tap("Northwind order form")
        phone.waitFor("Recipients (1)")
        phone.back()
        // After back, the document can be tapped again without reopening the Documents tab, so
        // back lands on that tab.
        phone.tap("Northwind order form")
        phone.waitFor("Recipients (1)")
    }

    @Test
    fun anotherUsersChangeToTheOpenPersonReloadsTheirPageAndOneToAnotherPersonDoesNot() {
        // Priya is looked up by name from the seed before the page opens.
        val priya = rows("contacts").first { Tables.text(it["name"]) == "Priya Raman" }
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        // The realtime topic is named after the workspace id.
        val topic = "realtime:ws:0b000000-0000-4000-8000-000000000001"
        // The broadcast is sent only after the app has joined the topic, so it is not sent before
        // anyone listens.
        phone.waitUntil { topic in servers.running.realtime.topics }
        phone.sleep(2.0) // the page's own loads done
        // Another user's write: the row changes in the store and the backend tells the workspace which record.
        fun changed(id: String) = servers.running.realtime.broadcast(topic, "data", Json.parseToJsonElement("""{"scope":"records","entity":"contacts","ids":["$id"]}""").jsonObject)
        // Maya's job_title changes only in the store, so the page can show it only by reloading.
        synchronized(servers.running.tables) {
            val contacts = servers.running.tables.rows("contacts")
            val i = contacts.indexOfFirst { Tables.text(it["id"]) == maya }
            contacts[i] = JsonObject(contacts[i] + ("job_title" to JsonPrimitive("Chief of Staff")))
        }
        // A change naming Priya must not reload Maya's page.
        changed(Tables.text(priya["id"])!!)
        phone.sleep(2.0)
        // After two seconds the new title is still absent.
        assertFalse(phone.texts().any { "Chief of Staff" in it })
        // A change naming Maya must make her page reload and show the new title.
        changed(maya)
        phone.waitFor("Chief of Staff at Northwind Trading")
    }

    @Test
    fun aTaskCreatedFromACompanyPageIsPostedForTheCompany() {
        open("/companies/$harbor")
        phone.waitFor("harborhealth.example")
        phone.tap("Tasks")
        phone.waitFor("No open tasks for this company.")
        phone.tap("Create task")
        phone.waitFor("Task type")
        phone.tap("Custom Task")
        phone.tap("Call")
        phone.type("Notes (optional)", "Quarterly review")
        // The sheet's button, not the header's action of the same name.
        rule.onAllNodes(hasText("Create task") and hasClickAction()).onLast().performClick()
        // The seed's one task on the company is done research; the new one is a call.
        fun created() = (servers.running.resources.store["api.example/api/tasks"] as JsonArray).map { it as JsonObject }
            .firstOrNull { Tables.text(it["company_id"]) == harbor && Tables.text(it["status"]) != "complete" }
        // The new task is found in the tasks resource store by the company id and a status other
        // than complete.
        waitForStandIn { created() != null }
        // Picking Call from the task types is posted as task_type "call".
        assertEquals("call", Tables.text(created()!!["task_type"]))
        phone.waitFor("Task created")
        // The open Tasks tab lists it at once.
        phone.waitFor("Quarterly review")
    }

    @Test
    fun aCompanysTasksTabListsItsOpenTasksAndChecksOneOff() {
        val northwind = "0d000000-0000-4000-8000-000000000001"
        val renewal = "17000000-0000-4000-8000-000000000001"
        // Reads the seeded renewal task from the tasks resource store. first throws if it is
        // missing.
        fun task() = (servers.running.resources.store["api.example/api/tasks"] as JsonArray).map { it as JsonObject }.first { Tables.text(it["id"]) == renewal }
        open("/companies/$northwind")
        phone.waitFor("Seattle, WA")
        phone.tap("Tasks")
        phone.waitFor("Send renewal proposal to Maya")
        phone.tap("Complete task")
        // Completing the task sets its status to complete and fills completed_at.
        waitForStandIn { Tables.text(task()["status"]) == "complete" }
        assertNotNull(task()["completed_at"])
        // The tab then shows its empty state, so the list drops done tasks.
        phone.waitFor("No open tasks for this company.")
    }

    @Test
    fun aCompanysActivityListsItsOwnAndItsPeoplesNewestFirst() {
        synchronized(servers.running.tables) {
            // The company's own record_created entry is from January. The contact's status_changed
            // entry is from March, and the test expects it in the company's feed.
            servers.running.tables.rows("activity_logs").addAll(listOf(
                row("id" to "al-1", "entity_type" to "company", "entity_id" to harbor, "action" to "record_created", "created_at" to "2025-01-01T10:00:00Z"),
                row("id" to "al-2", "entity_type" to "contact", "entity_id" to "0e000000-0000-4000-8000-000000000004", "action" to "status_changed", "created_at" to "2025-03-01T10:00:00Z"),
            ))
        }
        open("/companies/$harbor")
        phone.waitFor("harborhealth.example")
        phone.tap("Activity")
        // The failure message lists the screen's texts.
        phone.waitUntil(failure = { "no activity: ${phone.texts()}" }) { phone.texts().any { it.endsWith("Record created") } }
        val t = phone.texts()
        // The range requires "Status changed" to be present and placed before "Record created", so
        // the newer entry comes first.
        assertTrue(t.toString(), t.indexOfFirst { it.endsWith("Status changed") } in 0 until t.indexOfFirst { it.endsWith("Record created") })
    }

    @Test
    fun aPersonsActivityTabListsTheirActivity() {
        synchronized(servers.running.tables) {
            // An entry tied to Maya through entity_type contact.
            servers.running.tables.rows("activity_logs").add(row("id" to "al-3", "entity_type" to "contact", "entity_id" to maya, "action" to "status_changed", "created_at" to "2025-03-01T10:00:00Z"))
        }
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Activity")
        phone.waitFor("Status changed")
    }

    @Test
    fun aCompanysParentCompanyIsPickedOnItsPage() {
        open("/companies/$harbor")
        phone.waitFor("harborhealth.example")
        phone.tap("Add parent company...")
        phone.type("Search companies...", "North")
        phone.tap("Northwind Trading")
        // The expected value is the id of Northwind Trading, the company picked above.
        waitForStandIn { row("companies", harbor)?.let { Tables.text(it["parent_company_id"]) } == "0d000000-0000-4000-8000-000000000001" }
        phone.waitFor("Northwind Trading")
    }

    @Test
    fun aCompanysAssigneeShowsOnItsPageAndAnotherIsPicked() {
        open("/companies/$harbor")
        phone.waitFor("harborhealth.example")
        // Tapping the current assignee opens the picker. Picking Sam Rivera stores that user's id
        // in assigned_to.
        phone.tap("Alex Kim")
        phone.tap("Sam Rivera")
        waitForStandIn { row("companies", harbor)?.let { Tables.text(it["assigned_to"]) } == "0a1b2c3d-0000-4000-8000-000000000001" }
    }

    @Test
    fun aCompanysKeywordsAreAddedAndRemovedOnItsPage() {
        open("/companies/$harbor")
        phone.waitFor("harborhealth.example")
        phone.tap("Add keyword...")
        // The keyword is typed into the only editable field and committed with the keyboard
        // action.
        rule.onNode(hasSetTextAction()).performTextReplacement("telehealth")
        rule.onNode(hasSetTextAction()).performImeAction()
        // keywords is a JSON array compared by its exact string form. It holds only "telehealth",
        // and after removal it is the empty array.
        waitForStandIn { row("companies", harbor)?.get("keywords")?.toString() == "[\"telehealth\"]" }
        phone.tap("Remove telehealth")
        waitForStandIn { row("companies", harbor)?.get("keywords")?.toString() == "[]" }
    }

    @Test
    fun markingACompanyAPartnerSavesIt() {
        open("/companies/$harbor")
        phone.waitFor("harborhealth.example")
        // onNode expects exactly one toggleable node on the page, the partner switch.
        rule.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        waitForStandIn { row("companies", harbor)?.let { Tables.text(it["is_partner"]) } == "true" }
    }

    @Test
    fun aPersonIsAddedToASequenceFromTheirPage() {
        val priya = "0e000000-0000-4000-8000-000000000003"
        open("/people/$priya")
        phone.tap("Sequence")
        phone.tap("Customer onboarding")
        // The confirmation names the count and the sequence.
        phone.waitFor("1 person added to Customer onboarding")
        // One enrollment row pairs Priya with the picked sequence.
        assertTrue(rows("sequence_enrollments").any { Tables.text(it["contact_id"]) == priya && Tables.text(it["sequence_id"]) == "1e000000-0000-4000-8000-000000000010" })
    }

    @Test
    fun aTaskForEachPickedPersonIsCreatedFromTheList() {
        val priya = "0e000000-0000-4000-8000-000000000003"
        open("/people")
        phone.waitFor("Maya Chen")
        // A long press starts selection with Maya. A plain tap then adds Priya.
        phone.longPress("Maya Chen")
        phone.tap("Priya Raman")
        // The selection bar's action label carries the count of picked people.
        action("Task 2")
        phone.type("What needs doing?", "Send the Q3 deck")
        rule.onAllNodes(hasText("Create tasks") and hasClickAction()).onLast().performClick()
        fun made() = (servers.running.resources.store["api.example/api/tasks"] as JsonArray).map { it as JsonObject }
            .filter { Tables.text(it["title"]) == "Send the Q3 deck" }
        waitForStandIn { made().size == 2 }
        // One task per picked person, each with that person's contact_id.
        assertEquals(setOf(maya, priya), made().map { Tables.text(it["contact_id"]) }.toSet())
        phone.waitFor("2 tasks created")
    }

    @Test
    fun aBulkTaskDueDateShowsWhenItIsAndIsSent() {
        open("/people")
        phone.waitFor("Maya Chen")
        phone.longPress("Maya Chen")
        action("Task 1")
        phone.type("What needs doing?", "Call back")
        // The due switch by its label.
        phone.tap("Pick a date & time")
        // Turning on the due date fills it with a "Tomorrow, " value.
        phone.waitFor("Tomorrow, ")
        rule.onAllNodes(hasText("Create tasks") and hasClickAction()).onLast().performClick()
        // The posted task must carry a due_at.
        waitForStandIn {
            (servers.running.resources.store["api.example/api/tasks"] as JsonArray).map { it as JsonObject }
                .any { Tables.text(it["title"]) == "Call back" && Tables.text(it["due_at"]) != null }
        }
    }

    @Test
    fun twoPeopleAreTaggedFromTheSelectionBar() {
        val priya = "0e000000-0000-4000-8000-000000000003"
        open("/people")
        phone.waitFor("Maya Chen")
        phone.longPress("Maya Chen")
        phone.tap("Priya Raman")
        action("Tag 2")
        // A new tag is typed in the "New tag" field and created from the last clickable Create.
        phone.type("New tag", "Pilot")
        rule.onAllNodes(hasText("Create") and hasClickAction()).onLast().performClick()
        // The entity_tags rows name exactly these two people.
        waitForStandIn { rows("entity_tags").map { Tables.text(it["entity_id"]) }.toSet() == setOf(maya, priya) }
    }

    @Test
    fun pullingThePeopleListDownRecountsTheStatuses() {
        open("/people")
        phone.waitFor("Liam Ortiz")
        // The text after "Churned" is that status's count. getOrNull keeps the lookup from
        // throwing past the end of the list.
        fun churned() = phone.texts().let { t -> t.getOrNull(t.indexOf("Churned") + 1) }
        // Liam is not churned yet, so the count starts at 0.
        phone.waitUntil { churned() == "0" }
        synchronized(servers.running.tables) {
            // Only the store changes Liam's status. The app learns of it only through the
            // pull-to-refresh below.
            servers.running.tables.rows("contacts").replaceAll {
                if (Tables.text(it["name"]) == "Liam Ortiz") JsonObject(it + ("status" to kotlinx.serialization.json.JsonPrimitive("churned"))) else it
            }
        }
        // A finger's pull down the length of the list.
        rule.onNode(androidx.compose.ui.test.hasScrollToIndexAction()).performTouchInput { swipeDown() }
        // After the pull the count reads 1.
        phone.waitUntil { churned() == "1" }
    }

    @Test
    fun thePickedPeopleAreExportedAsACsvFile() {
        open("/people")
        phone.waitFor("Maya Chen")
        phone.longPress("Maya Chen")
        action("Export CSV")
        // The export starts a chooser activity that Robolectric records as the next started
        // activity.
        val chooser = org.robolectric.Shadows.shadowOf(rule.activity).nextStartedActivity
        // The chooser wraps the share intent in EXTRA_INTENT. getParcelableExtra with a class
        // argument is the newer form, so the deprecation warning is suppressed.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        // The subject names the file.
        assertEquals("people.csv", send.getStringExtra(android.content.Intent.EXTRA_SUBJECT))
        // The file in the cache dir holds the picked person's name.
        assertTrue(java.io.File(rule.activity.cacheDir, "people.csv").readText().contains("Maya Chen"))
    }

    @Test
    fun theCompanyFilterListsTheCompanies() {
        open("/people")
        phone.waitFor("Maya Chen")
        // The Filter button is found by its content description.
        rule.onNode(androidx.compose.ui.test.hasContentDescription("Filter") and hasClickAction()).performClick()
        phone.tap("Company")
        phone.tap("Bluefin Labs")
        phone.tap("Apply")
        // Filtering by Bluefin Labs hides Maya, who is at Northwind Trading.
        phone.waitGone("Maya Chen")
        phone.waitFor("Priya Raman")
    }

    @Test
    fun theDepartmentFilterListsTheWorkspacesDepartments() {
        synchronized(servers.running.tables) {
            val people = servers.running.tables.rows("contacts")
            val i = people.indexOfFirst { Tables.text(it["name"]) == "Priya Raman" }
            // Priya gets the department key "engineering", which the filter lists under the label
            // "Engineering".
            people[i] = JsonObject(people[i] + ("department" to JsonPrimitive("engineering")))
        }
        open("/people")
        phone.waitFor("Maya Chen")
        phone.tap("Filter")
        phone.tap("Department")
        phone.tap("Engineering")
        phone.tap("Apply")
        phone.waitGone("Maya Chen")
        phone.waitFor("Priya Raman")
    }

    @Test
    fun backFromAPersonOpenedFromAFilteredSearchShowsTheListAsLeft() {
        open("/people")
        phone.waitFor("Maya Chen")
        phone.tap("Filter")
        phone.tap("Company")
        phone.tap("Bluefin Labs")
        phone.tap("Apply")
        // The search is typed on top of the company filter.
        phone.type("Search", "priya")
        phone.waitGone("Maya Chen")
        phone.tap("Priya Raman")
        phone.waitFor("CTO at Bluefin Labs")
        phone.back()
        // After back, both the filter chip and the search text are still in place.
        phone.waitFor("is any of Bluefin Labs")
        phone.waitFor("CTO · Bluefin Labs")
        assertTrue(phone.texts().contains("priya"))
        assertFalse(phone.texts().contains("Maya Chen"))
    }

    @Test
    fun aToolIsAddedToACompanysTechStack() {
        open("/companies/$harbor")
        phone.waitFor("harborhealth.example")
        // Two tools one after the other: the field opens empty each time, and typing adds to what it holds.
        listOf("stripe.com", "slack.com").forEach { tool ->
            phone.tap("Add tool...")
            // performTextInput adds to what the field holds, so each tool needs the field to open
            // empty.
            rule.onNode(hasSetTextAction()).performTextInput(tool)
            rule.onNode(hasSetTextAction()).performImeAction()
            // tech_stack's string form must hold the quoted domain each time.
            waitForStandIn { row("companies", harbor)?.get("tech_stack")?.toString()?.contains("\"$tool\"") == true }
        }
        // The saved domain "stripe.com" shows under the tool's name.
        phone.waitFor("Stripe")
    }

    @Test
    fun aRowsCompanySourceAndTagAreSetFromItsEditButton() {
        val liam = "0e000000-0000-4000-8000-000000000002"
        open("/people")
        phone.waitFor("Liam Ortiz")
        // Each row has its own edit button, found by the person's name.
        phone.tap("Edit Liam Ortiz")
        phone.type("Search companies...", "Blue")
        phone.tap("Bluefin Labs")
        waitForStandIn { row("contacts", liam)?.let { Tables.text(it["company_id"]) } == "0d000000-0000-4000-8000-000000000002" }
        // The row under the sheet shows the picked company at once.
        phone.waitFor("Procurement Lead · Bluefin Labs")
        // The source label "Trade show" is stored as the key "trade_show".
        phone.type("Search sources...", "Trade show")
        phone.tap("Create \"Trade show\"")
        waitForStandIn { row("contacts", liam)?.get("source")?.toString() == "[\"trade_show\"]" }
        phone.type("Search tags...", "Renewal")
        phone.tap("Create \"Renewal\"")
        // The tag is checked by a join row on Liam.
        waitForStandIn { rows("entity_tags").any { Tables.text(it["entity_id"]) == liam } }
    }

    @Test
    fun aCompanysEmailDomainsAreSavedOnItsPage() {
        open("/companies/$harbor")
        phone.waitFor("harborhealth.example")
        phone.tap("Add email domains...")
        // One comma-separated entry becomes one company_email_domains row per domain.
        rule.onNode(hasSetTextAction()).performTextReplacement("harborhealth.example, hh.example")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitForStandIn { rows("company_email_domains").filter { Tables.text(it["company_id"]) == harbor }.size == 2 }
        // The saved domains read back joined with ", ".
        phone.waitFor("harborhealth.example, hh.example")
    }

    @Test
    fun aCompanysPaymentsShowOnceEachWithTheirAmountAndDate() {
        open("/companies/0d000000-0000-4000-8000-000000000001")
        phone.waitFor("Seattle, WA")
        phone.tap("Payments")
        // Each payment line shows amount, date and status joined with " · ".
        phone.waitFor("$3,960 · Jan 1, 2025 · Succeeded")
        // The December payment is shown exactly once.
        assertEquals(1, phone.texts().count { it == "$3,960 · Dec 1, 2024 · Succeeded" })
    }

    @Test
    fun aPersonIsGivenARoleAtTheirCompany() {
        open("/companies/0d000000-0000-4000-8000-000000000001")
        phone.waitFor("Seattle, WA")
        phone.tap("People 2")
        // The index picks one of the "Add role..." prompts on the People tab.
        phone.tap("Add role...", 1)
        rule.onNode(hasSetTextAction()).performTextReplacement("Champion")
        rule.onNode(hasSetTextAction()).performImeAction()
        // The role is saved as a company_contact_roles row.
        waitForStandIn { rows("company_contact_roles").any { Tables.text(it["role"]) == "Champion" } }
        phone.waitFor("Champion")
        // Another typed and the tab left at once, mid-edit.
        phone.tap("Add role...", 1)
        // The second role is typed but not committed with the keyboard action.
        rule.onNode(hasSetTextAction()).performTextReplacement("Economic buyer")
        // Leaving the tab mid-edit must still save it.
        phone.tap("Overview")
        waitForStandIn { rows("company_contact_roles").any { Tables.text(it["role"]) == "Economic buyer" } }
    }

    @Test
    fun aConnectRequestStaysPendingWhenThePersonIsReopened() {
        synchronized(servers.running.tables) {
            val people = servers.running.tables.rows("contacts")
            // A LinkedIn URL is seeded so the page offers Connect.
            people.replaceAll { if (Tables.text(it["id"]) == maya) JsonObject(it + ("linkedin_url" to kotlinx.serialization.json.JsonPrimitive("https://www.linkedin.com/in/mayachen"))) else it }
        }
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Connect")
        phone.waitFor("Pending")
        // The request is saved as a linkedin_connection_requests row on Maya.
        waitForStandIn { rows("linkedin_connection_requests").any { Tables.text(it["contact_id"]) == maya } }
        phone.open("/people")
        phone.waitFor("Priya Raman")
        // The page is opened again after a trip to the list, and the Pending state must come back
        // from the stored request.
        phone.open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.waitFor("Pending")
    }

    @Test
    fun anAcceptedConnectionShowsSinceWhen() {
        synchronized(servers.running.tables) {
            servers.running.tables.rows("linkedin_connection_requests").add(row("id" to "lcr-1", "workspace_id" to "0b000000-0000-4000-8000-000000000001",
                "contact_id" to maya, "status" to "connected", "connected_at" to "2024-04-02T12:00:00Z", "sent_at" to "2024-03-30T09:00:00Z"))
        }
        open("/people/$maya")
        // A connected request shows the date from connected_at.
        phone.waitFor("Connected since April 2, 2024")
    }

    @Test
    fun movingAPersonToAnotherStatusSavesIt() {
        val liam = "0e000000-0000-4000-8000-000000000002"
        open("/people/$liam")
        phone.waitFor("Procurement Lead at Northwind Trading")
        // The page bar's status (the property row's comes first).
        phone.tap("Active", 2)
        // "No status" is listed once, as each status is.
        phone.texts().let { t -> assertEquals(t.count { it == "Prospect" }, t.count { it == "No status" }) }
        // The picked status label "Customer" is stored as "customer".
        phone.tap("Customer")
        waitForStandIn { row("contacts", liam)?.let { Tables.text(it["status"]) } == "customer" }
    }

    @Test
    fun searchFindsACompanyAndOpensIt() {
        // The test starts from the signed-in home, not a record route.
        signIn()
        phone.waitFor("Account menu")
        phone.tap("Search")
        phone.type("Search", "Bluefin")
        rule.mainClock.advanceTimeBy(300) // the search waits for typing to pause
        // Tapping the match opens the company page, checked by its domain and headquarters.
        phone.tap("Bluefin Labs")
        phone.waitFor("bluefin.example")
        phone.waitFor("Austin, TX")
    }

    @Test
    fun moreUnderCompaniesShowsTheSixthMatchAndItOpens() {
        // Six companies match "example" by their domains; the two added come last.
        synchronized(servers.running.tables) {
            // Domains come from the first five letters of the name in lowercase: "Fjord Freight"
            // gives fjord.example and "Glacier Goods" gives glaci.example. The index i ends the
            // ids in 0 and 1.
            listOf("Fjord Freight", "Glacier Goods").forEachIndexed { i, name -> servers.running.tables.rows("companies") += row(
                "id" to "0d000000-0000-4000-8000-00000000010$i", "name" to name, "domain" to "${name.take(5).lowercase()}.example",
                "headquarters" to "Oslo", "workspace_id" to "0b000000-0000-4000-8000-000000000001",
            ) }
        }
        signIn()
        phone.waitFor("Account menu")
        phone.tap("Search")
        phone.type("Search", "example")
        rule.mainClock.advanceTimeBy(300) // the search waits for typing to pause
        // The Companies filter drops the people matches such as Priya.
        phone.tap("Companies")
        phone.waitGone("Priya Raman")
        // The sixth company is only reached through "more...".
        phone.tap("more...")
        phone.tap("Glacier Goods")
        // The page shows the derived domain.
        phone.waitFor("glaci.example")
    }

    @Test
    fun theListsFilterButtonIsFoundByItsLabel() {
        open("/people")
        phone.waitFor("Maya Chen")
        rule.onNode(androidx.compose.ui.test.hasContentDescription("Filter") and hasClickAction()).performClick()
        phone.waitFor("Filters")
    }

    @Test
    fun enrichingAPersonWithoutALinkedInSaysWhatToAdd() {
        open("/people/$maya")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Enrich")
        phone.waitFor("Add a LinkedIn URL, LinkedIn URN, or Sales Nav URN to this person first.")
    }

    @Test
    fun theFilterSheetListsTheWorkspacesFilterFields() {
        // Serves a filter catalog with one multiselect field, which the sheet must list by its
        // label.
        put("/api/filters/catalog", """{"fields":[{"key":"seniority","label":"Seniority","type":"multiselect"}]}""")
        open("/people")
        phone.waitFor("Maya Chen")
        phone.tap("Filter")
        phone.waitFor("Seniority")
    }

    // ---- rules and error paths ----

    @Test
    fun aNewPersonWithoutANameIsRefusedAndNothingIsSaved() {
        open("/people")
        phone.waitFor("Maya Chen")
        // The row count is taken before the attempt.
        val before = rows("contacts").size
        phone.tap("New person")
        phone.tap("Create")
        // Create with no name shows the error.
        phone.waitFor("Name is required")
        // No contact row is added.
        assertEquals(before, rows("contacts").size)
    }

    @Test
    fun aListLinkWithASearchShowsOnlyTheMatches() {
        // The q parameter in the route becomes the list's search.
        open("/people?q=priya")
        phone.waitFor("Priya Raman")
        assertFalse(phone.texts().contains("Maya Chen"))
    }

    @Test
    fun aPersonThatDoesNotExistSaysSo() {
        // An id not in the seed opens the page with its not-found message.
        open("/people/0e000000-0000-4000-8000-0000000000ff")
        phone.waitFor("Record not found.")
    }
}
