package company.thetool.everything

import company.thetool.everything.standins.Tables
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Docs: the pages tree, a page with its breadcrumbs, and editing, moving, sharing and trashing pages. */
class DocsTest : AppTest() {

    private val home = "16000000-0000-4000-8000-000000000001"
    private val playbook = "16000000-0000-4000-8000-000000000002"
    private val docs get() = servers.running.tables.rows("docs")

    private fun row(id: String) = docs.single { Tables.text(it["id"]) == id }

    private fun field(id: String, name: String) = Tables.text(row(id)[name])

    @Test
    fun theTreeOpensAPageUnderItsBreadcrumbs() {
        open("/docs/all")
        phone.tap("Sales playbook")
        phone.waitFor("Discovery, demo, proposal.")
        phone.waitFor("Home /")
    }

    @Test
    fun aNewPageOpensUnderHome() {
        open("/docs/all")
        phone.waitFor("Sales playbook")
        action("New page")
        waitForStandIn { docs.any { Tables.text(it["parent_id"]) == home && Tables.text(it["title"]) == "" } }
        phone.waitFor("Home /")
    }

    @Test
    fun aNewPagesHintStartsItsFirstLine() {
        open("/docs/all")
        phone.waitFor("Sales playbook")
        action("New page")
        phone.tap("Write, or press '/' for commands")
        phone.type("Type something", "First line")
        waitForStandIn { docs.any { Tables.text(it["content_html"])?.contains("First line") == true } }
    }

    @Test
    fun editingTheTitleSavesThePage() {
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        phone.type("Sales playbook", "Q1 Sales playbook")
        waitForStandIn { field(playbook, "title") == "Q1 Sales playbook" }
    }

    @Test
    fun movingAPageChangesItsParent() {
        val onboarding = "16000000-0000-4000-8000-000000000003"
        docs += JsonObject(row(playbook) + mapOf("id" to JsonPrimitive(onboarding), "title" to JsonPrimitive("Onboarding")))
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Move")
        phone.tap("Onboarding")
        phone.waitFor("Moved to Onboarding")
        waitForStandIn { field(playbook, "parent_id") == onboarding }
    }

    @Test
    fun aPageIsMovedBackHome() {
        val onboarding = "16000000-0000-4000-8000-000000000003"
        docs += JsonObject(row(playbook) + mapOf("id" to JsonPrimitive(onboarding), "title" to JsonPrimitive("Onboarding")))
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
        phone.waitFor("Already on your home page")
    }

    @Test
    fun aPageMarkedAsATemplateStaysOne() {
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Mark as template")
        waitForStandIn { field(playbook, "is_template") == "true" }
        phone.open("/docs")
        phone.open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        phone.tap("More")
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
        val key = field(playbook, "icon")!!.substringAfter("/object/public/")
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
        phone.waitUntil { "Add a comment" in phone.texts() && "Add the pricing page" in phone.texts() }
        waitForStandIn { servers.running.tables.rows("comments").any { Tables.text(it["entity_id"]) == playbook && Tables.text(it["body"]) == "Add the pricing page" } }
        phone.back()
        action("Comments")
        phone.waitFor("Sam Rivera")
        phone.waitFor("Add the pricing page")
    }

    @Test
    fun sharingAPageMakesItsLinkPublic() {
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Share")
        phone.waitFor("Anyone with the link can view")
        phone.tap("Off")
        waitForStandIn {
            servers.running.tables.rows("doc_shares").any { Tables.text(it["doc_id"]) == playbook && Tables.text(it["is_public"]) == "true" }
        }
        phone.waitUntil { "On" in phone.texts() }
    }

    @Test
    fun aTrashedPageIsRestoredFromTheTrash() {
        open("/docs/$playbook")
        phone.waitFor("Discovery, demo, proposal.")
        action("Delete")
        waitForStandIn { field(playbook, "deleted_at") != null }
        phone.open("/docs/all")
        phone.waitFor("Search docs...")
        action("Trash")
        phone.waitFor("Sales playbook")
        phone.tap("Restore")
        waitForStandIn { field(playbook, "deleted_at") == null }
        phone.waitFor("Restored")
    }

    @Test
    fun aTrashedPageIsDeletedForGoodFromTheTrash() {
        val i = docs.indexOfFirst { Tables.text(it["id"]) == playbook }
        docs[i] = JsonObject(docs[i] + ("deleted_at" to JsonPrimitive("2025-01-05T10:00:00Z")))
        open("/docs/all")
        phone.waitFor("Search docs...")
        action("Trash")
        phone.waitFor("Sales playbook")
        phone.tap("Delete")
        waitForStandIn { docs.none { Tables.text(it["id"]) == playbook } }
        phone.waitFor("The trash is empty.")
    }

    @Test
    fun aPageFoundBySearchIsDeletedBySwipingAndBackWithUndo() {
        open("/docs/all")
        phone.waitFor("Sales playbook")
        phone.type("Search docs...", "play")
        phone.swipe("Sales playbook", "left")
        waitForStandIn { field(playbook, "deleted_at") != null }
        phone.tap("Undo")
        waitForStandIn { field(playbook, "deleted_at") == null }
        phone.tap("Sales playbook")
        phone.waitFor("Discovery, demo, proposal.")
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
        phone.waitFor("This page was deleted or you don't have access.")
    }
}
