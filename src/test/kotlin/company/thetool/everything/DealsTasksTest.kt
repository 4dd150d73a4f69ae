/*
 * Exercises the deals and tasks screens through the UI and checks what lands in the running test
 * server. Deals live in its tables, which are read under synchronized on the tables object. Tasks
 * live as a JSON array in its resource store under one key. Each test opens a route and taps or
 * types through the phone helpers, then polls with waitForStandIn or waitUntil until the server
 * state or the screen text matches. The Before hook resets DealsStore and TasksPendingDeletes,
 * because both persist across tests. Undo windows are run out by idling the main looper.
 */
package company.thetool.everything

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import company.thetool.everything.features.calls.CallEngine
import company.thetool.everything.features.deals.DealsStore
import company.thetool.everything.features.tasks.TasksPendingDeletes
import company.thetool.everything.standins.Tables
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Deals (dashboard, detail, create, edit, move, delete) and tasks (list, create, complete, edit, delete, on records). */
class DealsTasksTest : AppTest() {

    /**
     * These are the ids of seeded rows (two users, two deals, a contact and a task) that the tests
     * look up or assert against.
     */
    private val sam = "0a1b2c3d-0000-4000-8000-000000000001"
    private val alex = "0a1b2c3d-0000-4000-8000-000000000002"
    private val northwind = "0f000000-0000-4000-8000-000000000001"
    private val bluefin = "0f000000-0000-4000-8000-000000000002"
    private val maya = "0e000000-0000-4000-8000-000000000001"
    private val renewalTask = "17000000-0000-4000-8000-000000000001"
    /**
     * This is the resource-store key that holds the tasks array. tasks, task and addTask all go
     * through it, because tasks are not kept in the tables.
     */
    private val tasksKey = "api.example/api/tasks"

    /**
     * Reads under the same lock the tests take when they change the tables. It returns null when
     * no deal has the id, which is what the delete tests wait for.
     */
    private fun deal(id: String) = synchronized(servers.running.tables) {
        servers.running.tables.rows("deals").firstOrNull { Tables.text(it["id"]) == id }
    }

    /**
     * The casts fail if the key holds anything other than an array of objects. The result is a
     * fresh list, so each check calls this again to see later writes.
     */
    private fun tasks() = (servers.running.resources.store[tasksKey] as JsonArray).map { it as JsonObject }

    /**
     * Returns null once the task is gone from the array, which is what the task delete tests wait
     * for.
     */
    private fun task(id: String) = tasks().firstOrNull { Tables.text(it["id"]) == id }

    /** The deals store outlives a test: its search and filters start empty, the sort at Newest; no task delete is pending. */
    @Before
    fun clearDealFilters() {
        DealsStore.search = ""
        DealsStore.stageFilter = emptySet()
        DealsStore.priorityFilter = emptySet()
        DealsStore.activityFilter = null
        DealsStore.sort = DealsStore.Sort.Created
        DealsStore.pendingDeletes = emptySet()
        // Table view is restored, so each test that needs the board taps Board itself.
        DealsStore.chooseView(DealsStore.ViewMode.Table)
        // A leftover pending id could keep a task off a later test's list, just as the pending
        // delete does in aTaskDeletedAndLeftStaysGoneOnReopening.
        TasksPendingDeletes.value = emptySet()
    }

    /** The last tappable node showing [text]: a sheet or menu drawn over the screen. Pressed through its click
     *  action, as the sheet's lower part lies past this phone's window. */
    private fun tapTop(text: String) {
        phone.waitFor(text)
        // A node must match both the text and a click action, so a plain label with the same text
        // under the sheet is not picked. The last match is taken as the one drawn on top.
        val nodes = rule.onAllNodes(hasText(text) and hasClickAction())
        // When no clickable node has the text, the index is -1 and the lookup fails instead of
        // pressing something else.
        nodes[nodes.fetchSemanticsNodes().size - 1].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** Runs out an undo window (the app waits 5 s on the main clock before it writes). */
    private fun letUndoLapse() {
        // Six seconds clears the five-second window with one to spare. Idling the looper runs the
        // delayed write, and waitForIdle then lets Compose settle after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        rule.waitForIdle()
    }

    private fun addTask(json: String) {
        // JsonArray is read-only, so the whole array is replaced. Every caller does this before
        // opening a screen, so the app's first read of the list includes the new task.
        servers.running.resources.store[tasksKey] = JsonArray(tasks() + Json.parseToJsonElement(json))
    }

    // ---- Deals ----

    @Test
    fun theDashboardShowsThePipelineStagesAndItsDeals() {
        open("/deals")
        phone.waitFor("Northwind annual renewal")
        val texts = phone.texts()
        // Each stage is asserted on its own with its name as the message, so a failure names the
        // missing stage.
        for (stage in listOf("Lead", "Qualified", "Proposal", "Won", "Lost")) assertTrue(stage, stage in texts)
        assertTrue(texts.containsAll(listOf("Bluefin pilot", "Harbor Health rollout", "$48,000", "Northwind Trading")))
        // The board shows the pipeline: a column per stage, the deals under theirs.
        phone.tap("Board")
        phone.waitFor("+ Add deal")
        assertTrue(phone.texts().containsAll(listOf("Lead", "Harbor Health rollout", "Jonas Weber")))
    }

    @Test
    fun aBoardCardMovedToWonFromItsMenuCountsInTheWinRate() {
        open("/deals")
        phone.tap("Board")
        phone.waitFor("+ Add deal")
        // Only the first card's menu is used. The wait below accepts any deal reaching closed_won,
        // so it does not matter which card this is.
        rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Deal actions") and hasClickAction()).onFirst().performClick()
        phone.tap("Move to")
        tapTop("Won")
        // Won is stored as closed_won. Reports is opened only after the write, so the win rate it
        // shows includes this deal.
        waitForStandIn { servers.running.tables.rows("deals").any { Tables.text(it["stage"]) == "closed_won" } }
        // Won from the board, it counts in the Reports' Win rate.
        phone.open("/reports?tab=overview")
        phone.waitFor("WIN RATE")
        phone.waitFor("100%")
    }

    @Test
    fun aBoardCardDraggedIntoTheNextColumnTakesItsStage() {
        open("/deals")
        phone.tap("Board")
        phone.waitFor("+ Add deal")
        // A long press lifts the card; moving right by hand carries it into the column peeking in beside it.
        val card = rule.onAllNodesWithText("Harbor Health rollout").onFirst()
        // The touch goes down, then the Compose clock and the main looper each move a second, long
        // enough for the long press to lift the card.
        card.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1_000)
        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS)
        // Twelve 40-pixel steps drag the card 480 pixels to the right. Each step is followed by a
        // 16 ms looper idle, so the drag is processed one frame at a time.
        repeat(12) { card.performTouchInput { moveBy(Offset(40f, 0f)) }; ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        card.performTouchInput { up() }
        // The test passes once the dragged deal, which sits under Lead on the board, has moved to
        // qualified, the column to its right.
        waitForStandIn { Tables.text(deal("0f000000-0000-4000-8000-000000000003")?.get("stage")) == "qualified" }
    }

    @Test
    fun aDealOpensFromTheDashboardWithItsPeopleAndCompanies() {
        open("/deals")
        phone.tap("Northwind annual renewal")
        phone.waitFor("PEOPLE & COMPANIES")
        assertTrue(phone.texts().containsAll(listOf("Maya Chen", "Liam Ortiz", "Northwind Trading", "28 Feb 2025")))
    }

    @Test
    fun aDealsEmailsThatFailedToLoadSayItAndLoadWhenTheTabIsOpenedAgain() {
        // The stored body carries _status 503, and the test relies on the server answering with
        // that error so the Emails tab shows its failure text.
        put("/api/inbox/entity-conversations", """{"_status":503}""")
        open("/deals/$northwind")
        phone.tap("Emails")
        phone.waitFor("Failed to load emails")
        // The stored failure is removed under the same key the server uses, so the next request
        // succeeds. Leaving for Activity and coming back to Emails makes the tab load again.
        servers.running.resources.store.remove(servers.running.resources.key("api.example", "/api/inbox/entity-conversations"))
        phone.tap("Activity")
        phone.tap("Emails")
        phone.waitFor("Renewal terms for 2025")
    }

    @Test
    fun creatingADealInsertsItInTheCurrentPipeline() {
        open("/deals")
        phone.waitFor("Northwind annual renewal")
        phone.tap("New deal")
        phone.type("e.g., Enterprise License", "Contoso expansion")
        // A monthly rate over the one-year contract is kept as the year's total.
        phone.tap("Yearly")
        phone.tap("Monthly")
        phone.type("e.g., 750", "1000")
        tapTop("Create")
        // This rereads under the lock on every call, because the row only appears once the create
        // request lands. singleOrNull returns null if the name was inserted twice, so a duplicate
        // insert also keeps the wait from ending.
        fun created() = synchronized(servers.running.tables) {
            servers.running.tables.rows("deals").singleOrNull { Tables.text(it["name"]) == "Contoso expansion" }
        }
        waitForStandIn { created() != null }
        // Waits for the New Deal sheet to close before looking for the new deal in the list.
        phone.waitUntil { "New Deal" !in phone.texts() }
        phone.waitFor("Contoso expansion")
        val row = created()!!
        assertEquals(sam, Tables.text(row["owner_id"]))
        // The new deal joins the current pipeline, whose id is checked here, and starts in the
        // lead stage.
        assertEquals("0c000000-0000-4000-8000-000000000001", Tables.text(row["pipeline_id"]))
        assertEquals("lead", Tables.text(row["stage"]))
        assertEquals("12000.0", Tables.text(row["amount"]))
        // The pipeline report adds it at the $12,000 ARR the list shows: $150.0K and $12.0K.
        phone.open("/reports?tab=pipeline")
        // The existing 150.0K plus the new 12.0K gives 162.0K. The dollar sign is escaped so the
        // string template does not read it.
        phone.waitFor("\$162.0K")
        // Edited on its page, its Activity tab (read anew) lists its creation and the change, each by who did it.
        phone.open("/deals/${Tables.text(row["id"])}")
        // The first clickable Medium is the new deal's priority pill. High is then chosen from the
        // menu drawn over it.
        rule.onAllNodes(hasText("Medium") and hasClickAction()).onFirst().performClick()
        tapTop("High")
        waitForStandIn { Tables.text(created()?.get("priority")) == "high" }
        // Going back through the list makes the deal page and its Activity tab read again, so both
        // events come from the server.
        phone.open("/deals")
        phone.tap("Contoso expansion")
        phone.tap("Activity")
        phone.waitFor("Field updated · Sam Rivera · less than a minute ago")
        assertTrue("Record created · Sam Rivera · less than a minute ago" in phone.texts())
    }

    @Test
    fun editingADealSavesItsFields() {
        // Jonas Weber is linked after the deals list was read (if it was).
        synchronized(servers.running.tables) { servers.running.tables.rows("deal_contacts") += Json.parseToJsonElement("""{"id": "14000000-0000-4000-8000-000000000009", "deal_id": "$northwind", "contact_id": "0e000000-0000-4000-8000-000000000004"}""") as JsonObject }
        open("/deals/$northwind")
        phone.waitFor("PEOPLE & COMPANIES")
        phone.tap("Edit")
        phone.waitFor("Edit Deal")
        // The field is found by its current value, and typing replaces it with the prefixed name.
        phone.type("Northwind annual renewal", "Signed: Northwind annual renewal")
        tapTop("Save")
        waitForStandIn { Tables.text(deal(northwind)?.get("name")) == "Signed: Northwind annual renewal" }
        phone.waitFor("Signed: Northwind annual renewal")
        // Its people and company, the page's as listed in the sheet, stay linked.
        assertTrue(phone.texts().containsAll(listOf("Maya Chen", "Liam Ortiz", "Jonas Weber", "Northwind Trading")))
        // The start date it never had stays empty.
        assertNull(Tables.text(deal(northwind)?.get("start_date")))
        val texts = phone.texts()
        // The value is the text right after its label, so this check relies on the label and its
        // value staying next to each other in the node order.
        assertEquals("-", texts[texts.indexOf("Start date") + 1])
        // Today picked in the picker is kept.
        val today = java.time.LocalDate.now()
        phone.open("/deals/$bluefin")
        phone.tap("Edit")
        phone.tap("Start Date")
        // The day button is matched by its full US-English label built from today's date, so the
        // test follows the real clock.
        phone.tap("Today, " + today.format(java.time.format.DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", java.util.Locale.US)))
        phone.tap("Done")
        tapTop("Save")
        // The date is stored in ISO form, as LocalDate.toString gives it, while the page shows
        // day, short month and year.
        waitForStandIn { Tables.text(deal(bluefin)?.get("start_date")) == today.toString() }
        phone.waitFor(today.format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", java.util.Locale.US)))
    }

    @Test
    fun aDealsBillingCycleIsEditedOnItsPage() {
        open("/deals/$northwind")
        phone.waitFor("PEOPLE & COMPANIES")
        phone.tap("Yearly")
        tapTop("Quarterly")
        // The billing cycle is changed from the Yearly pill on the page itself, with no edit
        // sheet. It is stored in lowercase.
        waitForStandIn { Tables.text(deal(northwind)?.get("billing_cycle")) == "quarterly" }
    }

    @Test
    fun movingADealToAnotherStageSavesTheStage() {
        open("/deals")
        // A long press opens the row's menu. Waiting for Delete confirms the menu is open before
        // Won is pressed.
        phone.longPress("Bluefin pilot")
        phone.waitFor("Delete")
        tapTop("Won")
        waitForStandIn { Tables.text(deal(bluefin)?.get("stage")) == "closed_won" }
        // Won, it leaves the open deals on the Overview's deals card.
        phone.open("/overview")
        phone.waitFor("Northwind annual renewal")
        // The Overview deals card lists open deals, so once won the bluefin deal must be missing
        // while northwind still shows.
        assertFalse("Bluefin pilot" in phone.texts())
    }

    @Test
    fun deletingADealRemovesItOnceTheUndoWindowPasses() {
        open("/deals")
        phone.tap("Bluefin pilot")
        phone.waitFor("PEOPLE & COMPANIES")
        action("Delete")
        phone.waitFor("Deal deleted")
        // Right after the snackbar the row still exists, because the delete is only written when
        // the undo window runs out.
        assertNotNull(deal(bluefin))
        letUndoLapse()
        waitForStandIn { deal(bluefin) == null }
        phone.waitFor("Northwind annual renewal")
        assertFalse("Bluefin pilot" in phone.texts())
    }

    @Test
    fun undoingADealDeleteKeepsTheDeal() {
        open("/deals")
        phone.tap("Bluefin pilot")
        phone.waitFor("PEOPLE & COMPANIES")
        action("Delete")
        phone.tap("Undo")
        // The window is still run out after Undo, to show that no delayed delete fires afterwards.
        letUndoLapse()
        assertNotNull(deal(bluefin))
        phone.waitFor("Bluefin pilot")
    }

    @Test
    fun undoingAPriorityChangeRestoresTheOldPriority() {
        open("/deals")
        phone.longPress("Bluefin pilot")
        tapTop("Low")
        // The priority change is written at once and not held for a window. Undo then writes
        // medium back.
        waitForStandIn { Tables.text(deal(bluefin)?.get("priority")) == "low" }
        phone.tap("Undo")
        waitForStandIn { Tables.text(deal(bluefin)?.get("priority")) == "medium" }
        // Undo restores only the priority, and the stage stays qualified.
        assertEquals("qualified", Tables.text(deal(bluefin)?.get("stage")))
        // Loaded again from the server, the deal's page shows the old priority.
        phone.open("/deals/$bluefin")
        phone.waitFor("PEOPLE & COMPANIES")
        assertTrue("Medium" in phone.texts())
    }

    @Test
    fun theNewDealPickersListTheWorkspacesPeopleAndCompanies() {
        open("/deals")
        phone.waitFor("Northwind annual renewal")
        phone.tap("New deal")
        phone.type("e.g., Enterprise License", "Summit referral")
        // Each picker opens as a sheet, so its entries and its Done are pressed through tapTop.
        tapTop("Select people...")
        tapTop("Dana Brooks")
        tapTop("Done")
        tapTop("Select companies...")
        tapTop("Summit Channel Partners")
        tapTop("Done")
        tapTop("Create")
        fun created() = synchronized(servers.running.tables) {
            servers.running.tables.rows("deals").singleOrNull { Tables.text(it["name"]) == "Summit referral" }
        }
        // The deal_companies link is waited for as well, so the contact links checked below are
        // read only once the company link exists.
        waitForStandIn { created() != null && servers.running.tables.rows("deal_companies").any { Tables.text(it["deal_id"]) == Tables.text(created()!!["id"]) } }
        val id = Tables.text(created()!!["id"])
        val links = synchronized(servers.running.tables) { servers.running.tables.rows("deal_contacts").filter { Tables.text(it["deal_id"]) == id } }
        // The deal must have exactly one contact link, holding the picked person's id.
        assertEquals(listOf("0e000000-0000-4000-8000-000000000005"), links.map { Tables.text(it["contact_id"]) })
    }

    @Test
    fun aTaskAddedFromADealCountsInItsHeader() {
        open("/deals/$bluefin")
        // The header counts open tasks. The deal starts with one, and Save task must raise it to
        // two.
        phone.waitFor("1 open tasks · Add a task")
        phone.tap("Add task")
        tapTop("Save task")
        phone.waitFor("2 open tasks · Add a task")
        // The new task is the last entry in the tasks array, and it carries the deal's id.
        assertEquals(bluefin, Tables.text(tasks().last()["deal_id"]))
    }

    @Test
    fun aDealsPageShowsWhenItWasCreated() {
        open("/deals/$northwind")
        phone.waitFor("PEOPLE & COMPANIES")
        assertEquals("2024-12-01T10:00:00Z", Tables.text(deal(northwind)?.get("created_at")))
        val texts = phone.texts()
        // The stored created_at timestamp is shown as day, short month and year next to the
        // Created label.
        assertEquals("1 Dec 2024", texts[texts.indexOf("Created") + 1])
    }

    @Test
    fun aDealsHeaderLabelsItsFigureAsTheListDoes() {
        val harbor = "0f000000-0000-4000-8000-000000000003"
        synchronized(servers.running.tables) {
            val rows = servers.running.tables.rows("deals")
            val at = rows.indexOfFirst { Tables.text(it["id"]) == harbor }
            // Appending to the row's map overrides the contract fields with a nine-month term. The
            // header must then label its figure MRR, as the list does.
            rows[at] = JsonObject(rows[at] + row("contract_length" to 9, "contract_length_unit" to "month"))
        }
        open("/deals/$harbor")
        phone.waitFor("PEOPLE & COMPANIES")
        val texts = phone.texts()
        // The label node follows the amount node, so the figure and its label are checked as
        // neighbours.
        assertEquals("MRR", texts[texts.indexOf("$10,000") + 1])
    }

    @Test
    fun aDealsPageShowsItsCurrency() {
        open("/deals/$northwind")
        phone.waitFor("PEOPLE & COMPANIES")
        val texts = phone.texts()
        assertEquals("USD", texts[texts.indexOf("Currency") + 1])
    }

    @Test
    fun aDealsPriorityIsChosenOnItsPage() {
        open("/deals/$northwind")
        phone.waitFor("PEOPLE & COMPANIES")
        // The northwind deal's current priority is High, and the first clickable High node is its
        // pill.
        rule.onAllNodes(hasText("High") and hasClickAction()).onFirst().performClick()
        tapTop("Low")
        waitForStandIn { Tables.text(deal(northwind)?.get("priority")) == "low" }
    }

    @Test
    fun aCommentPostedOnADealShowsWithItsAuthor() {
        open("/deals/$northwind")
        phone.waitFor("PEOPLE & COMPANIES")
        phone.tap("Comments")
        phone.waitFor("No comments yet")
        phone.type("Add a comment...", "Legal signed off")
        phone.tap("Send")
        phone.waitFor("Sam Rivera · Legal signed off")
        // The new comment is the last row in comments. It is tied to the deal through entity_id
        // and entity_type.
        val saved = synchronized(servers.running.tables) { servers.running.tables.rows("comments").last() }
        assertEquals(northwind, Tables.text(saved["entity_id"]))
        assertEquals("deal", Tables.text(saved["entity_type"]))
    }

    @Test
    fun aCommentOnADealIsDeleted() {
        open("/deals/$northwind")
        phone.waitFor("PEOPLE & COMPANIES")
        phone.tap("Comments")
        phone.type("Add a comment...", "Draft note")
        phone.tap("Send")
        phone.waitFor("Sam Rivera · Draft note")
        // Deleted while being edited: the field lets it go, and the next Send posts a new comment.
        phone.tap("Edit")
        phone.tap("Delete comment")
        // Waits for the row to be gone from the server before checking the screen.
        waitForStandIn { servers.running.tables.rows("comments").none { Tables.text(it["body"]) == "Draft note" } }
        phone.waitFor("No comments yet")
        phone.waitGone("Draft note")
        phone.type("Add a comment...", "Kept note")
        phone.tap("Send")
        phone.waitFor("Sam Rivera · Kept note")
        // An edit typed and left for another tab is there on coming back, and its Send edits the comment.
        phone.tap("Edit")
        phone.type("Kept note", "Kept note, revised")
        phone.tap("Activity")
        phone.tap("Comments")
        phone.tap("Send")
        phone.waitFor("Sam Rivera · Kept note, revised")
        // Exactly one comment starting with Kept note exists, which shows the revised Send updated
        // the comment instead of posting a new one.
        assertEquals(1, servers.running.tables.rows("comments").count { Tables.text(it["body"])?.startsWith("Kept note") == true })
        // Deleted after its Edit crossed a tab switch: the field lets it go too, and a new comment posts.
        phone.tap("Edit")
        phone.tap("Activity")
        phone.tap("Comments")
        phone.tap("Delete comment")
        phone.waitFor("No comments yet")
        phone.waitGone("Kept note")
        phone.type("Add a comment...", "Last note")
        phone.tap("Send")
        phone.waitFor("Sam Rivera · Last note")
    }

    @Test
    fun aDealsUserCountIsEditedInPlace() {
        open("/deals/$northwind")
        phone.waitFor("PEOPLE & COMPANIES")
        phone.tap("Add")
        phone.type("Users", "40")
        tapTop("Save")
        // user_count is compared as text, so the stored value must be the number 40 and not some
        // other form.
        waitForStandIn { Tables.text(deal(northwind)?.get("user_count")) == "40" }
    }

    @Test
    fun aDealsMeddpiccAnswerIsSaved() {
        open("/deals/$northwind")
        phone.waitFor("PEOPLE & COMPANIES")
        phone.tap("Metrics")
        phone.type("Metrics", "Cut picking errors by 30%")
        tapTop("Save")
        // meddpicc is checked through its JSON text, so the answer only needs to appear somewhere
        // inside that object.
        waitForStandIn { deal(northwind)?.get("meddpicc")?.toString()?.contains("Cut picking errors by 30%") == true }
    }

    @Test
    fun aDealsPlanShowsItsStatusAsAPill() {
        synchronized(servers.running.tables) {
            // Added under the lock before the page opens. The in_review status must show as the In
            // review pill.
            servers.running.tables.rows("plans") += row("id" to "9a000000-0000-4000-8000-0000000000f1", "title" to "Renewal plan",
                "status" to "in_review", "deal_id" to northwind, "created_at" to "2025-01-06T09:00:00Z")
        }
        open("/deals/$northwind")
        phone.waitFor("Renewal plan")
        phone.waitFor("In review")
    }

    @Test
    fun aDealsPlanCountsItsTasksAndNamesItsCurrentStage() {
        val plan = "9a000000-0000-4000-8000-0000000000f2"
        synchronized(servers.running.tables) {
            servers.running.tables.rows("plans") += row("id" to plan, "title" to "Renewal plan", "deal_id" to northwind, "created_at" to "2025-01-06T09:00:00Z")
            // There are two stages ordered by sort_order, with one task each. The first stage's
            // task is complete, so the page counts 1/2 and names the second stage.
            servers.running.tables.rows("plan_stages") += listOf(row("id" to "s-1", "plan_id" to plan, "title" to "Legal", "sort_order" to 0),
                row("id" to "s-2", "plan_id" to plan, "title" to "Signature", "sort_order" to 1))
            servers.running.tables.rows("plan_tasks") += listOf(row("id" to "t-1", "plan_id" to plan, "stage_id" to "s-1", "completed_at" to "2025-01-07T09:00:00Z"),
                row("id" to "t-2", "plan_id" to plan, "stage_id" to "s-2"))
        }
        open("/deals/$northwind")
        phone.waitFor("1/2 tasks")
        val texts = phone.texts()
        assertEquals("Signature", texts[texts.indexOf("Stage") + 1])
    }

    @Test
    fun aPlanIsCreatedForADealAndOpens() {
        open("/deals/$northwind")
        phone.waitFor("PEOPLE & COMPANIES")
        phone.tap("Create plan")
        // Create plan must write a plan row tied to the deal. The page then opens the plan, which
        // shows its share action.
        waitForStandIn { servers.running.tables.rows("plans").any { Tables.text(it["deal_id"]) == northwind } }
        phone.waitFor("Share portal link")
    }

    @Test
    fun aDealsBriefShowsItsBulletsAndRecalibrates() {
        synchronized(servers.running.tables) {
            val rows = servers.running.tables.rows("deals")
            val at = rows.indexOfFirst { Tables.text(it["id"]) == northwind }
            // The brief has two lines, which become two bullets. The second line is waited for
            // together with its bullet.
            rows[at] = JsonObject(rows[at] + ("brief" to kotlinx.serialization.json.JsonPrimitive("Legal review is the last step.\nMaya wants a 3-year term.")))
        }
        open("/deals/$northwind")
        phone.waitFor("• Maya wants a 3-year term.")
        phone.tap("Recalibrate")
        waitForStandIn { servers.running.resources.store["api.example/api/briefs/deal/$northwind"] != null }
        // Recalibrate posts to the deal's brief route. The last stored request body must carry
        // force as true.
        assertEquals("true", Tables.text((servers.running.resources.store["api.example/api/briefs/deal/$northwind"] as JsonArray).last().let { it as JsonObject }["force"]))
    }

    @Test
    fun aDealWithoutANameIsNotSaved() {
        open("/deals")
        phone.waitFor("Northwind annual renewal")
        phone.tap("New deal")
        phone.waitFor("New Deal")
        tapTop("Create")
        phone.waitFor("Name is required.")
        // Only the three seeded deals remain, so nothing was inserted.
        assertEquals(3, synchronized(servers.running.tables) { servers.running.tables.rows("deals").size })
    }

    @Test
    fun theListShowsTheNewestDealsFirst() {
        open("/deals")
        // Newest is by when each deal was made, not when it was last changed.
        val newest = listOf("Harbor Health rollout", "Bluefin pilot", "Northwind annual renewal")
        // Filtering the screen texts down to the three names keeps their on-screen order, so the
        // equality checks the sort. On failure, everything on screen is printed.
        phone.waitUntil(failure = { "on screen: ${phone.texts()}" }) { phone.texts().filter { it in newest } == newest }
    }

    @Test
    fun theListIsSortedByCloseDate() {
        open("/deals")
        phone.waitFor("Northwind annual renewal")
        phone.tap("Filters")
        phone.tap("Close Date")
        // Back closes the filters panel before the sorted list is read.
        phone.back()
        val byClose = listOf("Northwind annual renewal", "Bluefin pilot", "Harbor Health rollout")
        phone.waitUntil(failure = { "on screen: ${phone.texts()}" }) { phone.texts().filter { it in byClose } == byClose }
    }

    @Test
    fun aDealsStageIsChosenFromItsCellInTheList() {
        open("/deals")
        phone.waitFor("Bluefin pilot")
        // The second Qualified is the Bluefin row's stage pill (the first is the stage's bucket above the list).
        phone.tap("Qualified", 2)
        phone.tap("Won")
        waitForStandIn { Tables.text(deal(bluefin)?.get("stage")) == "closed_won" }
    }

    @Test
    fun aDealsPriorityIsChosenFromItsCellInTheList() {
        open("/deals")
        phone.waitFor("Bluefin pilot")
        // The Priority column lies past the screen's edge: the table is swiped along to it.
        phone.swipe("\$12,000", "left", 300f)
        // The second Medium is Bluefin's: the newer Harbor Health rollout comes first.
        phone.tap("Medium", 2)
        phone.tap("Low")
        waitForStandIn { Tables.text(deal(bluefin)?.get("priority")) == "low" }
    }

    @Test
    fun anEmptyDealsListOpensTheNewDealForm() {
        // All deals are removed before opening, so the empty state and its + Deal button show.
        synchronized(servers.running.tables) { servers.running.tables.rows("deals").clear() }
        open("/deals")
        phone.tap("+ Deal")
        phone.waitFor("New Deal")
    }

    @Test
    fun aBoardColumnsAddDealCreatesTheDealInThatStage() {
        open("/deals")
        phone.tap("Board")
        phone.waitFor("+ Add deal")
        // The strip's tab scrolls the board to its column; that column's Add deal opens the form in its stage.
        // The second one composed is the middle column's: the column before it still shows its edge.
        phone.tap("Proposal")
        phone.tap("+ Add deal", 2)
        phone.type("e.g., Enterprise License", "Bluefin expansion")
        tapTop("Create")
        waitForStandIn { servers.running.tables.rows("deals").any { Tables.text(it["name"]) == "Bluefin expansion" } }
        // single fails if the name was inserted twice. The stage must be the column's, proposal.
        assertEquals("proposal", Tables.text(servers.running.tables.rows("deals").single { Tables.text(it["name"]) == "Bluefin expansion" }["stage"]))
    }

    @Test
    fun searchingNarrowsTheDeals() {
        open("/deals")
        phone.type("Search deals", "pilot")
        // Waits for the deal that doesn't match to drop out. The matching deal must still be
        // listed.
        phone.waitUntil { "Northwind annual renewal" !in phone.texts() }
        assertTrue("Bluefin pilot" in phone.texts())
    }

    @Test
    fun webKeepsTheDealsOnTheWebPage() {
        open("/deals")
        phone.waitFor("Search deals")
        // With web=1 the native search field must go away and a WebView must take its place.
        phone.open("/deals?web=1")
        phone.waitUntil { phone.texts().none { it.startsWith("Search deals") } }
        assertTrue(webViews(rule.activity.window.decorView).isNotEmpty())
    }

    // ---- Tasks ----

    @Test
    fun theTasksListShowsTasksByStatusAndOwner() {
        // Two extra tasks are added: one in progress for sam on a company, and one not started for
        // alex. This gives the status grouping and the owner filter something to separate.
        addTask("""{"id":"t-doing","title":"Draft the pilot plan","task_type":"custom","status":"in_progress","owner_id":"$sam","company_id":"0d000000-0000-4000-8000-000000000002"}""")
        addTask("""{"id":"t-alex","title":"Alex's follow-up","task_type":"custom","status":"not_started","owner_id":"$alex"}""")
        open("/tasks")
        phone.waitFor("Maya Chen")
        action("By status")
        phone.waitFor("Doing")
        assertTrue(phone.texts().containsAll(listOf("To do", "Bluefin Labs")))
        // Under My tasks, the filter the list starts with, alex's task must be hidden.
        assertFalse(phone.texts().any { "Alex's" in it })
        phone.tap("My tasks")
        // Picking alex's name shows only alex's tasks. Tapping the name again reopens the picker,
        // where Everyone lifts the filter.
        phone.tap("Alex Kim")
        phone.waitFor("Alex's")
        assertFalse(phone.texts().any { "renewal" in it })
        phone.tap("Alex Kim")
        phone.tap("Everyone")
        phone.waitFor("renewal")
        // A completed task stays out of the list.
        assertFalse(phone.texts().any { "Research" in it })
        // By due date, the board lays the open tasks out in day columns.
        action("By due date")
        action("Board")
        phone.waitFor("Tomorrow")
        assertTrue(phone.texts().containsAll(listOf("Today", "Maya Chen", "Priya Raman")))
    }

    /** Opens New task on the tasks list with Priya Raman picked as its record. */
    private fun newTaskForPriya() {
        open("/tasks")
        phone.waitFor("Maya Chen")
        phone.tap("New task")
        phone.tap("None")
        // The picker's search resumes on the main looper: its clock moves while this waits.
        phone.waitUntil { "priya@bluefin.example" in phone.texts() }
        // The contact is picked in a sheet over the form, so it is pressed through tapTop.
        tapTop("Priya Raman")
    }

    @Test
    fun creatingATaskPostsItForItsRecord() {
        newTaskForPriya()
        // The switch's label turns it on, as its row is one control.
        phone.tap("Due date")
        tapTop("Save task")
        // Three tasks are seeded, so a fourth entry means the new one was posted.
        phone.waitUntil { tasks().size == 4 }
        val created = tasks().last()
        assertNotNull(Tables.text(created["due_at"]))
        assertEquals("0e000000-0000-4000-8000-000000000003", Tables.text(created["contact_id"]))
        // The type is send_email even though none was chosen in this flow.
        assertEquals("send_email", Tables.text(created["task_type"]))
        // Made for yourself, it is yours: it shows under My tasks beside Priya's call.
        assertEquals(sam, Tables.text(created["owner_id"]))
        // Once the sheet closes, the contact's name appears twice under My tasks: once on the new
        // task and once on the seeded call task.
        phone.waitUntil { "Save task" !in phone.texts() && phone.texts().count { it == "Priya Raman" } == 2 }
    }

    @Test
    fun aReplyTaskKeepsNoConversationOfAPersonNoLongerPicked() {
        open("/tasks")
        phone.waitFor("Maya Chen")
        phone.tap("New task")
        phone.tap("Reply")
        phone.tap("None")
        phone.waitUntil { "maya@northwind.example" in phone.texts() }
        tapTop("Maya Chen")
        phone.tap("Choose a conversation…")
        tapTop("Renewal terms for 2025")
        // Priya picked instead: Maya's conversation goes with her.
        tapTop("Maya Chen")
        phone.waitUntil { "priya@bluefin.example" in phone.texts() }
        tapTop("Priya Raman")
        tapTop("Save task")
        phone.waitUntil { tasks().size == 4 }
        // No metadata is stored, so no conversation id outlives the change of person.
        assertNull(tasks().last()["metadata"])
    }

    @Test
    fun aRepeatingTaskMadeInTheNewTaskSheetShowsInTheList() {
        newTaskForPriya()
        phone.type("Details, talking points…", "Weekly pilot check-in")
        phone.tap("Repeat")
        tapTop("Save task")
        // The rule makes its first task, which carries the rule's id.
        phone.waitFor("Weekly pilot check-in")
        // Repeat creates a rule, and the saved task points back to it through recurring_rule_id.
        assertNotNull(Tables.text(tasks().last()["recurring_rule_id"]))
    }

    @Test
    fun aNewTasksDuePickerReopensOnThePickedDay() {
        open("/tasks")
        phone.tap("New task")
        phone.tap("Due date")
        phone.tap("Tomorrow, 9:00 AM")
        // The target day is the 20th of the month after tomorrow's month. One Change to next month
        // reaches it from the month the picker opened on.
        val day = java.time.LocalDate.now().plusDays(1).plusMonths(1).withDayOfMonth(20)
        // Labels are formatted in US English so they match the picker's text.
        fun shown(pattern: String) = day.format(java.time.format.DateTimeFormatter.ofPattern(pattern, java.util.Locale.US))
        phone.tap("Change to next month")
        phone.tap(shown("EEEE, MMMM d, yyyy"))
        phone.tap("Done")
        // Reopened from its pill, the picker shows the picked day's month, not tomorrow's.
        phone.tap(shown("EEE d MMM") + ", 9:00 AM")
        phone.waitFor(shown("MMMM yyyy"))
    }

    @Test
    fun aCompletedTaskCountsInTheActivityChart() {
        // created_at is the current instant and due_at lies in the past. The test expects this
        // task to be the only one the chart counts as completed.
        addTask("""{"id":"t-new","title":"Write the pilot recap","task_type":"custom","status":"not_started","owner_id":"$sam","created_at":"${java.time.Instant.now()}","due_at":"2025-01-02T09:00:00Z"}""")
        open("/tasks")
        phone.longPress("recap")
        tapTop("Complete")
        waitForStandIn { Tables.text(task("t-new")?.get("completed_at")) != null }
        // Read back from the server: the chart counts the task the stand-in stamped.
        phone.open("/deals")
        phone.waitFor("Search deals")
        phone.open("/tasks")
        action("Activity")
        phone.waitFor("completed")
        val texts = phone.texts()
        // The count node sits just before its completed label.
        assertEquals("1", texts[texts.indexOf("completed") - 1])
    }

    @Test
    fun aLinkedInTaskInTheExecutionStackShowsItsPane() {
        synchronized(servers.running.tables) {
            val rows = servers.running.tables.rows("contacts")
            val at = rows.indexOfFirst { Tables.text(it["id"]) == maya }
            // A LinkedIn urn is added to the contact, so the linkedin_connect task's pane has a
            // profile to show.
            rows[at] = JsonObject(rows[at] + ("linkedin_urn" to kotlinx.serialization.json.JsonPrimitive("urn:li:fsd_profile:maya")))
        }
        addTask("""{"id":"t-li","title":"Connect with Maya","task_type":"linkedin_connect","status":"not_started","owner_id":"$sam","contact_id":"$maya","due_at":"2025-01-01T09:00:00Z"}""")
        open("/tasks")
        phone.waitFor("Maya Chen")
        action("Run today's tasks")
        phone.waitFor("Send Connection Request")
        assertTrue("Add a note (optional)" in phone.texts())
    }

    @Test
    fun aTasksDocIsStartedFromTheExecutionStackAndKept() {
        addTask("""{"id":"t-doc","title":"Pilot recap","task_type":"custom","status":"not_started","owner_id":"$sam","metadata":{"output":"doc"}}""")
        open("/tasks")
        phone.tap("recap")
        phone.tap("Start the doc")
        phone.waitFor("Write, or press")
        val doc = synchronized(servers.running.tables) { servers.running.tables.rows("docs").last() }
        assertEquals("Pilot recap", Tables.text(doc["title"]))
        // The task's metadata now points to the new doc through output_id.
        assertEquals(Tables.text(doc["id"]), Tables.text((task("t-doc")?.get("metadata") as JsonObject)["output_id"]))
    }

    @Test
    fun aTasksEmailDraftIsStartedInTheMailboxsDrafts() {
        // As the New task sheet makes it: no title, the person's chip above the notes.
        addTask("""{"id":"t-mail","task_type":"custom","status":"not_started","owner_id":"$sam","contact_id":"$maya","description":"Send the pilot recap","metadata":{"output":"email"}}""")
        open("/tasks")
        phone.tap("Send the pilot recap")
        phone.tap("Start the draft")
        // The draft opens in the inbox, addressed to Maya and titled as sent, under DRAFT.
        phone.waitFor("Move to trash")
        val id = Tables.text((task("t-mail")?.get("metadata") as JsonObject)["output_id"])!!
        val draft = (servers.running.resources.store["api.example/api/gmail/threads"] as JsonObject)["threads"].toString()
        // The draft thread with the task's output_id must carry the subject Untitled task, the
        // DRAFT label and the contact's address, in that order in the JSON text.
        assertTrue(Regex(""""id":"$id".*"subject":"Untitled task","labels":\["DRAFT"].*maya@northwind.example""").containsMatchIn(draft))
        // It is Sam's own mail to Maya: a reply on it goes to her.
        phone.waitFor("Reply to Maya...")
        // One on a company, with no address to draft to, says why it can't start.
        addTask("""{"id":"t-co","task_type":"custom","status":"not_started","owner_id":"$sam","company_id":"0d000000-0000-4000-8000-000000000001","description":"Send Northwind the recap","metadata":{"output":"email"}}""")
        phone.open("/tasks")
        phone.tap("Send Northwind the recap")
        phone.tap("Start the draft")
        // With no contact, only a company, there is no address to draft to, so the app shows the
        // reason instead of opening a draft.
        phone.waitFor("This task has no email address to draft to")
    }

    @Test
    fun tappingAnUntitledTasksNotesRunsTheTask() {
        // As the New task sheet makes them: no title, the person's chip above the notes.
        addTask("""{"id":"t-notes","task_type":"custom","status":"not_started","owner_id":"$sam","contact_id":"$maya","description":"Walk through the pilot results"}""")
        open("/tasks")
        phone.tap("Walk through the pilot results")
        // 3 / 3 is the stack position: the added task runs third of three.
        phone.waitFor("3 / 3")
    }

    @Test
    fun swipingTheExecutionStackStepsBetweenItsTasks() {
        open("/tasks")
        phone.waitFor("Maya Chen")
        action("Run today's tasks")
        // Left goes on to the next task, right back.
        phone.swipe("1 / 2", "left")
        phone.waitFor("2 / 2")
        phone.swipe("2 / 2", "right")
        phone.waitFor("1 / 2")
    }

    @Test
    fun aCallTaskIsLoggedWithACreatedOutcomeAndShowsInCallsByNames() {
        val call = "17000000-0000-4000-8000-000000000002"
        open("/tasks")
        phone.waitFor("Maya Chen")
        action("Run today's tasks")
        // The stack starts with the renewal email; the call comes next.
        if (phone.texts().none { it == "Log call" }) phone.tap("Next")
        phone.tap("+ Add")
        // The outcome is created by name before logging, and Calls must show it by that name.
        phone.type("New outcome", "Demo booked")
        phone.tap("Add")
        phone.tap("Log call")
        waitForStandIn { Tables.text(task(call)?.get("status")) == "complete" }
        val logged = synchronized(servers.running.tables) { servers.running.tables.rows("call_logs").last() }
        // The log carries the task contact's id.
        assertEquals("0e000000-0000-4000-8000-000000000003", Tables.text(logged["contact_id"]))
        // In Calls: the task's person by name, the created outcome by its name.
        phone.open("/calls")
        phone.waitFor("Priya Raman")
        phone.waitFor("Demo booked")
    }

    @Test
    fun aCallTaskLogsTheNumberThatWasCalled() {
        synchronized(servers.running.tables) {
            // A second number with sort_order 1 is added for the call task's contact, and this is
            // the number the test calls.
            servers.running.tables.rows("contact_phones") += row("id" to "p-mobile", "contact_id" to "0e000000-0000-4000-8000-000000000003", "phone" to "+1 512 555 0199", "sort_order" to 1)
        }
        open("/tasks")
        phone.waitFor("Maya Chen")
        action("Run today's tasks")
        if (phone.texts().none { it == "Log call" }) phone.tap("Next")
        // Priya's second number is the one called, so the log keeps it.
        phone.tap("Call +1 512 555 0199")
        phone.tap("Connected")
        phone.tap("Log call")
        waitForStandIn { Tables.text(task("17000000-0000-4000-8000-000000000002")?.get("status")) == "complete" }
        // Taking the last row that has a disposition skips any log rows written without one.
        val logged = synchronized(servers.running.tables) { servers.running.tables.rows("call_logs").last { it["disposition"] != null } }
        // The call is still up; it ends here, as CallsTest ends its calls, so a later test can place one.
        CallEngine.hangUp()
        shadowOf(Looper.getMainLooper()).idle()
        // close runs after the looper has handled the hang-up.
        CallEngine.close()
        assertEquals("+1 512 555 0199", Tables.text(logged["to_number"]))
    }

    @Test
    fun completingATaskSavesItsStatus() {
        open("/tasks")
        phone.longPress("renewal")
        tapTop("Complete")
        waitForStandIn { Tables.text(task(renewalTask)?.get("status")) == "complete" }
    }

    @Test
    fun aSelectedTaskIsReassignedFromTheSelectionBar() {
        open("/tasks")
        phone.waitFor("Maya Chen")
        action("Select")
        phone.tap("renewal")
        // A finger on the bar's third icon (Reassign): 20 dp icons 14 dp apart after the count, which fills the rest.
        val count = rule.onNodeWithText("1 selected")
        // The tap lands the count's width plus 92 dp from the bar's start. After the count come a
        // 14 dp gap, a 20 dp icon, 14, 20, 14, then half of the third 20 dp icon:
        // 14+20+14+20+14+10 = 92.
        val right = count.fetchSemanticsNode().size.width + with(rule.density) { 92.dp.toPx() }
        count.performTouchInput { click(Offset(right, center.y)) }
        phone.tap("Alex Kim")
        phone.waitFor("Reassigned 1 task")
        assertEquals(alex, Tables.text(task(renewalTask)?.get("owner_id")))
    }

    @Test
    fun reschedulingATaskSavesItsNewDueTime() {
        open("/tasks")
        phone.longPress("renewal")
        tapTop("Reschedule")
        tapTop("Next week")
        phone.waitFor("Rescheduled to")
        // Next week depends on the clock, so the test only checks that due_at moved off its seeded
        // value. The status must stay not_started.
        waitForStandIn { Tables.text(task(renewalTask)?.get("due_at")) != "2025-01-08T17:00:00Z" }
        assertEquals("not_started", Tables.text(task(renewalTask)?.get("status")))
    }

    @Test
    fun deletingATaskRemovesItOnceTheUndoWindowPasses() {
        open("/tasks")
        phone.longPress("renewal")
        tapTop("Delete")
        phone.waitFor("Task deleted")
        // The task stays stored until the undo window runs out.
        assertNotNull(task(renewalTask))
        letUndoLapse()
        waitForStandIn { task(renewalTask) == null }
    }

    @Test
    fun aTaskDeletedAndLeftStaysGoneOnReopening() {
        open("/tasks")
        phone.longPress("renewal")
        tapTop("Delete")
        phone.open("/deals")
        phone.waitFor("Search deals")
        phone.open("/tasks")
        phone.waitFor("Priya Raman")
        // Reopened during the undo window, the list still hides the task whose delete is pending.
        assertFalse(phone.texts().any { "renewal" in it })
        // Once the delete is made, the page reopened meanwhile reads the list without it.
        letUndoLapse()
        // Waits until both the server delete has happened and the pending set is empty, then until
        // the reopened page has reread the list without the task.
        waitForStandIn { task(renewalTask) == null && TasksPendingDeletes.value.isEmpty() }
        phone.waitUntil { "Priya Raman" in phone.texts() && phone.texts().none { "renewal" in it } }
    }

    @Test
    fun aPersonsPageListsOnlyTheirTasks() {
        open("/tasks")
        phone.waitFor("Maya Chen")
        phone.tap("Maya Chen")
        phone.tap("Relations")
        phone.waitFor("Send renewal proposal to Maya")
        // The other contact's call task must not appear on this person's page.
        assertFalse(phone.texts().any { "Call Priya" in it })
    }

    @Test
    fun aStatusWriteThatFailsPutsTheTaskBack() {
        open("/tasks")
        phone.waitFor("Maya Chen")
        // The task is gone from the server before the write reaches it.
        servers.running.resources.store[tasksKey] = JsonArray(tasks().filter { Tables.text(it["id"]) != renewalTask })
        phone.longPress("renewal")
        tapTop("Complete")
        phone.waitFor("Failed to update task")
        // The screen reports the failure, while the server still has no such task.
        assertNull(task(renewalTask))
    }
}
