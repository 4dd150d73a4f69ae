/*
 * Drives the docs screens end to end and checks the results in the running server's tables. Each
 * test works the app through `phone` and `action`, then polls with `waitForStandIn` until a row in
 * `docs`, `doc_stars`, `doc_shares` or `comments`, or a storage object, reaches the expected
 * state. Tests that need other data change the `docs` list before opening a route, so the page
 * loads the changed row. `newPage` creates an untitled page under home and returns its id.
 * `reopen` leaves a page and opens it again, so later checks see what was saved rather than what
 * is still on screen.
 */
package company.thetool.everything

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.text.font.FontWeight
import company.thetool.everything.standins.Tables
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Docs: the pages tree, a page with its breadcrumbs, and editing, moving, sharing and trashing pages. */
class DocsTest : AppTest() {

    /**
     * Parent id that new pages get and that a move to "Home" writes; tests compare it with
     * `Tables.text` of parent_id.
     */
    private val home = "16000000-0000-4000-8000-000000000001"
    /**
     * Id of the "Sales playbook" page; many tests wait for its body line "Discovery, demo,
     * proposal." as a sign that it has loaded.
     */
    private val playbook = "16000000-0000-4000-8000-000000000002"
    /**
     * A getter, so each use reads the server's current "docs" rows; `+=` and index assignment
     * through it change the rows the app is served.
     */
    private val docs get() = servers.running.tables.rows("docs")

    /**
     * `single` throws when no row or more than one row has the id, so a removed or duplicated id
     * fails here instead of giving a wrong row.
     */
    private fun row(id: String) = docs.single { Tables.text(it["id"]) == id }

    /**
     * Can give null, as tests compare deleted_at with null after a restore.
     */
    private fun field(id: String, name: String) = Tables.text(row(id)[name])

    @Test
    fun theTreeOpensAPageUnderItsBreadcrumbs() {
        open("/docs/all")
        phone.tap("Sales playbook")
        phone.waitFor("Discovery, demo, proposal.")
        // The breadcrumb prefix "Home /" shows that the opened page sits under the home page.
        phone.waitFor("Home /")
    }

    @Test
    fun aNewPageOpensUnderHome() {
        open("/docs/all")
        phone.waitFor("Sales playbook")
        action("New page")
        // The new page is matched by its parent and empty title because its id is assigned by the
        // app.
        waitForStandIn { docs.any { Tables.text(it["parent_id"]) == home && Tables.text(it["title"]) == "" } }
        phone.waitFor("Home /")
    }

    @Test
    fun aNewPagesHintStartsItsFirstLine() {
        open("/docs/all")
        phone.waitFor("Sales playbook")
        action("New page")
        phone.tap("Write, or press '/' for commands")
        // The hint is tapped first; the typing then goes into the field labelled "Type something".
        phone.type("Type something", "First line")
        waitForStandIn { docs.any { Tables.text(it["content_html"])?.contains("First line") == true } }
    }

    @Test
    fun aNewPageTitledAndLeftAtOnceIsListedByItsTitle() {
        newPage()
        // Leaving right after typing the title checks that the title is saved before the page
        // closes, because the tree must then list "Quick leave".
        phone.type("Untitled", "Quick leave")
        phone.back()
        // "Search docs..." is the pages tree's search field and is used as a sign that back
        // reached the tree.
        phone.waitFor("Search docs...")
        phone.waitFor("Quick leave")
    }

    /** Opens a new page from the pages tree; its id. */
    private fun newPage(): String {
        open("/docs/all")
        phone.waitFor("Sales playbook")
        action("New page")
        phone.waitFor("Write, or press '/' for commands")
        // `single` fails if another untitled page already sits under home, so a test can call this
        // only once; `!!` fails if the id is null.
        return Tables.text(docs.single { Tables.text(it["parent_id"]) == home && Tables.text(it["title"]) == "" }["id"])!!
    }

    /**
     * Gives an empty string for a page without content_html, so `in` checks need no null handling.
     */
    private fun html(id: String) = field(id, "content_html").orEmpty()

    /**
     * Goes to /docs and then back to the page, so the checks that follow run on a freshly opened
     * copy.
     */
    private fun reopen(id: String) {
        phone.open("/docs")
        phone.open("/docs/$id")
    }

    @Test
    fun slashPutsATableAndADividerIntoAPageAndUndoTakesTheDividerBack() {
        val id = newPage()
        phone.tap("Write, or press '/' for commands")
        phone.type("Type something", "/table")
        phone.tap("Table")
        // The "data-doc-table" attribute marks the inserted table in the saved HTML.
        waitForStandIn { "data-doc-table" in html(id) }
        phone.type("Type something", "/div")
        phone.tap("Divider")
        waitForStandIn { "<hr" in html(id) }
        phone.tap("Undo")
        // Undo takes back only the last step: the divider goes and the table stays.
        waitForStandIn { "<hr" !in html(id) && "data-doc-table" in html(id) }
        reopen(id)
        // Waits on the reopened page, so a saved body that holds the table still loads.
        phone.waitFor("Status")
    }

    @Test
    fun enterInTheTitleStartsTheFirstLineEnterSplitsItAndBackspaceJoinsItAgain() {
        val id = newPage()
        phone.type("Untitled", "Plan")
        // After Enter the title's text "Plan" is the label used to find the field.
        phone.press("Plan", "Enter")
        phone.type("Type something", "Hello")
        phone.press("Hello", "Enter")
        phone.type("Type something", "World")
        // The regex allows whitespace between `Hello</p>` and `<p>World`, so Enter must have split
        // the line into two paragraphs.
        waitForStandIn { field(id, "title") == "Plan" && html(id).contains(Regex("Hello</p>\\s*<p>World")) }
        // `at = 0` puts the cursor before "World", so Backspace joins it onto the line above and
        // gives "HelloWorld".
        phone.press("World", "Backspace", at = 0)
        waitForStandIn { "HelloWorld" in html(id) }
    }

    @Test
    fun aWordBoldedAndABulletIndentedFromTheKeyboardBarStaySo() {
        val id = newPage()
        phone.tap("Write, or press '/' for commands")
        phone.type("Type something", "Important")
        phone.tap("Bold")
        phone.press("Important", "Enter")
        // "- " at the start of a line turns it into a bullet, and the field is then found by the
        // label "List".
        phone.type("Type something", "- ")
        phone.type("List", "One")
        phone.press("One", "Enter")
        phone.type("List", "Two")
        phone.tap("Indent")
        // The regex requires the "One" paragraph to be followed by a nested `ul`/`li` holding
        // "Two", which means Indent nested the second bullet under the first.
        waitForStandIn { "<strong>Important</strong>" in html(id) && html(id).contains(Regex("One</p>\\s*<ul[^>]*>\\s*<li[^>]*>\\s*<p>Two")) }
        reopen(id)
        phone.waitFor("Two")
        // `shown` picks the one editable node whose text contains the given words and fails when
        // there are none or several.
        val fields = phone.rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
        fun shown(text: String) = fields.single { it.config.getOrNull(SemanticsProperties.EditableText)?.text?.contains(text) == true }
        // Bold is checked in the reloaded field's span styles, not only in the HTML.
        assertTrue(shown("Important").config[SemanticsProperties.EditableText].spanStyles.any { it.item.fontWeight == FontWeight.Bold })
        // The nested bullet must start further right than its parent, in root coordinates.
        assertTrue(shown("Two").boundsInRoot.left > shown("One").boundsInRoot.left)
    }

    @Test
    fun aPhotoAndALinkFromTheKeyboardBarGoIntoThePage() {
        open("/docs/$playbook")
        phone.tap("Discovery, demo, proposal.")
        phone.tap("Photo")
        // The path is resolved from the working directory; the icon test uploads the same file.
        phone.pick(java.io.File("src/main/res/drawable-nodpi/ui_message.png"))
        // The uploaded photo appears in the HTML as a public doc-media storage path.
        waitForStandIn { "/object/public/doc-media/" in html(playbook) }
        phone.tap("Link")
        phone.type("Paste a link", "https://example.org")
        phone.tap("Add link")
        // The link wraps the focused line, so the anchor text is the whole line.
        waitForStandIn { "href=\"https://example.org\">Discovery, demo, proposal.</a>" in html(playbook) }
    }

    @Test
    fun editingTheTitleSavesThePage() {
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        phone.type("Sales playbook", "Q1 Sales playbook")
        // Polls until the saved title equals the typed title.
        waitForStandIn { field(playbook, "title") == "Q1 Sales playbook" }
    }

    @Test
    fun aPageWithACharacterReferenceOutOfRangeOpens() {
        // Finding the index and then assigning replaces the row in place and keeps its position in
        // the list.
        val i = docs.indexOfFirst { Tables.text(it["id"]) == playbook }
        // `+` on the JsonObject (a Map) overrides content_html. &#x110000 is one past the largest
        // Unicode code point U+10FFFF, and the page must still open, showing U+FFFD in its place.
        docs[i] = JsonObject(docs[i] + ("content_html" to JsonPrimitive("<p>Discovery, demo &#x110000; proposal.</p>")))
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo \uFFFD proposal.")
    }

    @Test
    fun movingAPageChangesItsParent() {
        val onboarding = "16000000-0000-4000-8000-000000000003"
        // A copy of the playbook row with a new id and title, so Onboarding gets the same parent
        // and becomes a possible move target.
        docs += JsonObject(row(playbook) + mapOf("id" to JsonPrimitive(onboarding), "title" to JsonPrimitive("Onboarding")))
        // Its sub-page and that one's own are not offered: the page would be under itself.
        docs += JsonObject(row(playbook) + mapOf("id" to JsonPrimitive("16000000-0000-4000-8000-000000000004"), "title" to JsonPrimitive("Quarter plan"), "parent_id" to JsonPrimitive(playbook)))
        // Its parent is the Quarter plan row added above, which puts it two levels under the
        // playbook.
        docs += JsonObject(row(playbook) + mapOf("id" to JsonPrimitive("16000000-0000-4000-8000-000000000005"), "title" to JsonPrimitive("Q1 targets"), "parent_id" to JsonPrimitive("16000000-0000-4000-8000-000000000004")))
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Move")
        phone.waitFor("Onboarding")
        // `texts()` is read once Onboarding is listed; neither descendant title may be offered as
        // a target.
        assertTrue(phone.texts().none { it == "Quarter plan" || it == "Q1 targets" })
        phone.tap("Onboarding")
        phone.waitFor("Moved to Onboarding")
        waitForStandIn { field(playbook, "parent_id") == onboarding }
        // The breadcrumb now names the new parent.
        phone.waitFor("Onboarding /")
    }

    @Test
    fun aPageIsMovedBackHome() {
        val onboarding = "16000000-0000-4000-8000-000000000003"
        docs += JsonObject(row(playbook) + mapOf("id" to JsonPrimitive(onboarding), "title" to JsonPrimitive("Onboarding")))
        // Puts the playbook under Onboarding first, so the move to Home has a parent to change.
        docs[docs.indexOfFirst { Tables.text(it["id"]) == playbook }] = JsonObject(row(playbook) + ("parent_id" to JsonPrimitive(onboarding)))
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Move")
        phone.tap("Home")
        phone.waitFor("Moved to your home page")
        waitForStandIn { field(playbook, "parent_id") == home }
        // Back at the top of the pages tree, not under Onboarding.
        phone.open("/docs/all")
        phone.waitFor("Onboarding")
        phone.waitFor("Sales playbook")
    }

    @Test
    fun aPageAlreadyOnHomeIsNotMovedAgain() {
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Move")
        phone.tap("Home")
        // A move to the page's current parent is answered with this message instead.
        phone.waitFor("Already on your home page")
    }

    @Test
    fun aStarAndAnUnstarAreKeptForTheirPages() {
        val onboarding = "16000000-0000-4000-8000-000000000003"
        // A lambda, so each poll reads the doc_stars table again.
        val stars = { servers.running.tables.rows("doc_stars").map { Tables.text(it["doc_id"]) } }
        docs += JsonObject(row(playbook) + mapOf("id" to JsonPrimitive(onboarding), "title" to JsonPrimitive("Onboarding")))
        // Onboarding starts starred and the playbook does not, so the test covers both directions.
        servers.running.tables.rows("doc_stars") += row("doc_id" to onboarding, "user_id" to "0a1b2c3d-0000-4000-8000-000000000001")
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Star")
        phone.open("/docs/$onboarding")
        phone.waitFor("Discovery, demo, proposal.")
        action("Unstar")
        // After the playbook is starred and Onboarding unstarred, only the playbook's star is
        // left.
        waitForStandIn { stars() == listOf(playbook) }
        phone.open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Unstar")
        waitForStandIn { stars().isEmpty() }
    }

    @Test
    fun columnsASlideAndATableDrawAndAColumnIsRenamed() {
        // JSON with quotes written as &quot; so it can sit inside the data-table attribute: one
        // column c1 named "Owner" and one row r1 whose c1 cell is "Acme".
        val table = "{&quot;columns&quot;:[{&quot;id&quot;:&quot;c1&quot;,&quot;name&quot;:&quot;Owner&quot;}],&quot;rows&quot;:[{&quot;id&quot;:&quot;r1&quot;,&quot;cells&quot;:{&quot;c1&quot;:&quot;Acme&quot;}}]}"
        // The body holds three blocks: a two-column layout, a slide and the table.
        docs[docs.indexOfFirst { Tables.text(it["id"]) == playbook }] = JsonObject(row(playbook) + ("content_html" to JsonPrimitive(
            "<div data-columns><div data-column><p>Left side</p></div><div data-column><p>Right side</p></div></div>" +
                "<div data-slide data-theme=\"ink\"><div class=\"doc-slide-body\"><h1>Our plan</h1></div></div>" +
                "<div data-table=\"$table\" data-doc-table=\"\"></div>")))
        open("/docs/$playbook")
        phone.waitFor("Left side")
        phone.waitFor("Right side")
        phone.waitFor("Our plan")
        phone.waitFor("Acme")
        // Tapping the column header opens a rename field that still shows "Owner".
        phone.tap("Owner")
        phone.type("Owner", "Account")
        phone.tap("Save")
        // `!!` fails the poll at once if content_html is missing.
        waitForStandIn { field(playbook, "content_html")!!.contains("Account") }
        phone.open("/docs/$playbook")
        // Opening the page again shows the renamed column.
        phone.waitFor("Account")
    }

    @Test
    fun aPageMarkedAsATemplateStaysOne() {
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Mark as template")
        // The flag is compared as text, so it must be the string "true".
        waitForStandIn { field(playbook, "is_template") == "true" }
        phone.open("/docs")
        phone.open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        phone.tap("More")
        // After the page is opened again, the menu offers removal, so the flag was kept.
        phone.waitFor("Remove from templates")
    }

    @Test
    fun anImageFromThePhoneBecomesThePagesIcon() {
        val image = java.io.File("src/main/res/drawable-nodpi/ui_message.png")
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        phone.tap("Add icon")
        phone.tap("Upload an image")
        phone.pick(image)
        waitForStandIn { field(playbook, "icon")?.contains("/object/public/doc-icons/") == true }
        // The storage key is the part of the URL after "/object/public/"; for example
        // ".../object/public/doc-icons/a.png" gives "doc-icons/a.png".
        val key = field(playbook, "icon")!!.substringAfter("/object/public/")
        // The stored object must have the file's size, so the whole image was uploaded.
        assertEquals(image.length().toInt(), servers.running.storage.objects.getValue(key).bytes.size)
        // The header shows the icon in place of "Add icon".
        phone.waitGone("Add icon")
    }

    @Test
    fun aCommentOnAPageIsKept() {
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Comments")
        phone.waitFor("No comments yet.")
        phone.type("Add a comment", "Add the pricing page")
        phone.tap("Send")
        // Waits until the input shows its hint again and the comment is listed, which shows that
        // Send cleared the field.
        phone.waitUntil { "Add a comment" in phone.texts() && "Add the pricing page" in phone.texts() }
        waitForStandIn { servers.running.tables.rows("comments").any { Tables.text(it["entity_id"]) == playbook && Tables.text(it["body"]) == "Add the pricing page" } }
        phone.back()
        action("Comments")
        // The reopened list shows the comment with its author's name.
        phone.waitFor("Sam Rivera")
        phone.waitFor("Add the pricing page")
    }

    @Test
    fun sharingAPageMakesItsLinkPublic() {
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Share")
        phone.waitFor("Anyone with the link can view")
        // The switch shows "Off" and is tapped to turn sharing on.
        phone.tap("Off")
        waitForStandIn {
            servers.running.tables.rows("doc_shares").any { Tables.text(it["doc_id"]) == playbook && Tables.text(it["is_public"]) == "true" }
        }
        // The switch then reads "On".
        phone.waitUntil { "On" in phone.texts() }
    }

    @Test
    fun aTrashedPageIsRestoredFromTheTrash() {
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Delete")
        // Delete only sets deleted_at; the row stays in the table.
        waitForStandIn { field(playbook, "deleted_at") != null }
        phone.open("/docs/all")
        phone.waitFor("Search docs...")
        action("Trash")
        phone.waitFor("Sales playbook")
        phone.tap("Restore")
        waitForStandIn { field(playbook, "deleted_at") == null }
        phone.waitFor("Restored")
        // Closed by back, the trash leaves the restored page in the tree.
        phone.back()
        phone.waitFor("Sales playbook")
    }

    @Test
    fun aTrashedPageIsDeletedForGoodFromTheTrash() {
        val i = docs.indexOfFirst { Tables.text(it["id"]) == playbook }
        // Marks the page as already trashed by setting deleted_at.
        docs[i] = JsonObject(docs[i] + ("deleted_at" to JsonPrimitive("2025-01-05T10:00:00Z")))
        open("/docs/all")
        phone.waitFor("Search docs...")
        action("Trash")
        phone.waitFor("Sales playbook")
        phone.tap("Delete")
        // Deleting from the trash removes the row entirely.
        waitForStandIn { docs.none { Tables.text(it["id"]) == playbook } }
        phone.waitFor("The trash is empty.")
    }

    @Test
    fun aPageFoundBySearchIsDeletedBySwipingAndBackWithUndo() {
        open("/docs/all")
        phone.waitFor("Sales playbook")
        phone.type("Search docs...", "play")
        // A left swipe on a search result sends the page to the trash.
        phone.swipe("Sales playbook", "left")
        waitForStandIn { field(playbook, "deleted_at") != null }
        phone.tap("Undo")
        waitForStandIn { field(playbook, "deleted_at") == null }
        phone.tap("Sales playbook")
        phone.waitFor("Discovery, demo, proposal.")
    }

    @Test
    fun aLineSwipedAwayLeavesThePageAndComesBackWithUndo() {
        open("/docs/$playbook")
        phone.swipe("Discovery, demo, proposal.", "left")
        // A left swipe on a line removes it from the saved HTML.
        waitForStandIn { "Discovery" !in html(playbook) }
        // The page stays open, with its title still shown.
        phone.waitFor("Sales playbook")
        phone.tap("Undo")
        waitForStandIn { "Discovery" in html(playbook) }
        reopen(playbook)
        phone.waitFor("Discovery, demo, proposal.")
    }

    @Test
    fun aLineSwipedAwayTakesItsUndoAlongWhenThePageIsLeft() {
        open("/docs/all")
        phone.tap("Sales playbook")
        phone.swipe("Discovery, demo, proposal.", "left")
        waitForStandIn { "Discovery" !in html(playbook) }
        phone.back()
        phone.waitFor("Search docs...")
        // The message prints the screen's texts on failure; the line's Undo must not follow the
        // user to the tree.
        assertTrue(phone.texts().toString(), "Undo" !in phone.texts())
        phone.open("/docs/$playbook")
        // The reopened playbook shows the hint seen on new pages, so the removal was kept.
        phone.waitFor("Write, or press '/' for commands")
    }

    @Test
    fun aLineSwipedRightMovesToAnotherPage() {
        val id = newPage()
        phone.open("/docs/$playbook")
        // A right swipe lists pages to move the line to; the new untitled page is picked.
        phone.swipe("Discovery, demo, proposal.", "right")
        phone.tap("Untitled")
        waitForStandIn { "Discovery" in html(id) }
    }

    @Test
    fun aSubPagesLinkIsNotMovedIntoThatPageOrBelowIt() {
        val plan = "16000000-0000-4000-8000-000000000004"
        docs += JsonObject(row(playbook) + mapOf("id" to JsonPrimitive("16000000-0000-4000-8000-000000000003"), "title" to JsonPrimitive("Onboarding")))
        docs += JsonObject(row(playbook) + mapOf("id" to JsonPrimitive(plan), "title" to JsonPrimitive("Quarter plan"), "parent_id" to JsonPrimitive(playbook)))
        docs += JsonObject(row(playbook) + mapOf("id" to JsonPrimitive("16000000-0000-4000-8000-000000000005"), "title" to JsonPrimitive("Q1 targets"), "parent_id" to JsonPrimitive(plan)))
        val i = docs.indexOfFirst { Tables.text(it["id"]) == playbook }
        // Appends a link card for Quarter plan to the end of the playbook's body.
        docs[i] = JsonObject(docs[i] + ("content_html" to JsonPrimitive(html(playbook) + "<div data-doc-id=\"$plan\" data-page-title=\"Quarter plan\" data-page-link=\"\" class=\"page-link-card\">Quarter plan</div>")))
        open("/docs/$playbook")
        phone.swipe("Quarter plan", "right")
        phone.waitFor("Onboarding")
        // Quarter plan appears only once, as the swiped card and not as a target, and its child Q1
        // targets is not offered.
        assertTrue(phone.texts().toString(), phone.texts().count { it == "Quarter plan" } == 1 && "Q1 targets" !in phone.texts())
    }

    @Test
    fun aSubPageTitledAndLeftAtOnceShowsItsTitleOnItsParent() {
        open("/docs/$playbook")
        phone.type("Discovery, demo, proposal.", "/page")
        phone.tap("Page")
        phone.waitFor("Write, or press '/' for commands")
        phone.type("Untitled", "Child")
        phone.back()
        // The child's breadcrumb disappears once back returns to the parent, which must then list
        // "Child".
        phone.waitGone("Sales playbook /")
        phone.waitFor("Child")
    }

    @Test
    fun aSubPagesLinkTappedBeforeItOpensOpensItOnce() = linkTappedBeforeItOpensOpensItOnce {
        phone.type("Discovery, demo, proposal.", "/page")
        phone.tap("Page")
    }

    @Test
    fun aNewPagesLinkTappedBeforeItOpensOpensItOnce() = linkTappedBeforeItOpensOpensItOnce {
        phone.waitFor("Discovery, demo, proposal.")
        action("New page")
    }

    /** On Sales playbook, [makePage] makes a sub-page whose new link is tapped at once; back then lands on Sales playbook. */
    private fun linkTappedBeforeItOpensOpensItOnce(makePage: () -> Unit) {
        open("/docs/$playbook")
        makePage()
        // The link is tapped right after it is made, before the sub-page has opened by itself.
        phone.tap("Untitled")
        phone.waitFor("Write, or press '/' for commands")
        // The link card must be saved in the parent's HTML.
        waitForStandIn { "data-page-link" in html(playbook) }
        phone.back()
        // One back removes the child's breadcrumb; a page opened twice would still show it.
        phone.waitGone("Sales playbook /")
    }

    @Test
    fun theTrashAndThePagesTreeOpenFromAPage() {
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Delete")
        waitForStandIn { field(playbook, "deleted_at") != null }
        phone.open("/docs")
        action("Trash")
        phone.waitFor("Sales playbook")
        phone.tap("Restore")
        waitForStandIn { field(playbook, "deleted_at") == null }
        // Closing the trash leaves the user able to reach the tree through "All pages".
        phone.tap("Close")
        action("All pages")
        phone.waitFor("Search docs...")
        phone.waitFor("Sales playbook")
    }

    @Test
    fun aTrashedPageDoesNotOpen() {
        val i = docs.indexOfFirst { Tables.text(it["id"]) == playbook }
        docs[i] = JsonObject(docs[i] + ("deleted_at" to JsonPrimitive("2025-01-05T10:00:00Z")))
        open("/docs/$playbook")
        // A trashed page opened by its route shows this message instead of its content.
        phone.waitFor("This page was deleted or you don't have access.")
    }
}
