/*
 * Drives the app's inbox, mail, status, tag, task, social and team-chat screens end to end through
 * Robolectric and Compose test APIs. Each test seeds answers with put or with rows in
 * servers.running.tables, opens a route, acts through phone and rule, then checks what reached the
 * servers. Those checks read three places: the request log (through posted), the stored resources
 * in servers.running.resources.store (through mailThread for mail threads), and the table rows.
 * Cookies, the Reddit session and the inbox's cached threads are process-wide, so the @After step
 * clears them after every test. Waits on network work go through within, which prints the request
 * log on a timeout.
 */
package company.thetool.everything

import android.webkit.CookieManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import company.thetool.everything.features.inbox.InboxFeature
import company.thetool.everything.features.social.RedditCookies
import company.thetool.everything.linkedin.LinkedInCookies
import company.thetool.everything.features.social.RedditSession
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

/** Inbox, social and messaging: threads, replies, folders and labels, a person's conversations, posts, Reddit, team chat. */
class InboxTest : AppTest() {

    /**
     * Runs after each test. A cookie set for Reddit or LinkedIn, or a cached inbox, would
     * otherwise carry into the next test and change what that test loads.
     */
    @After
    fun signOutOfReddit() {
        // Passing null skips the completion callback. The call drops every cookie in the shared
        // jar, including the LinkedIn ones that some tests set, not only Reddit's.
        CookieManager.getInstance().removeAllCookies(null)
        // Tests connect by setting a Reddit cookie and calling RedditCookies.captureFromWebView,
        // so the session built from that capture is cleared as well as the cookie it came from.
        RedditSession.disconnect()
        // What the app's sign-out does for the inbox (AppTest signs out of the session alone): cached threads go.
        InboxFeature.onSignedOut()
    }

    /** Waits in real time (the app waits on the network), the app's delays (the mail's undo window) running too, until [done]. */
    private fun within(seconds: Int = 15, done: () -> Boolean) =
        phone.waitUntil(seconds * 1000L, { "timed out; log: ${servers.running.log}" }) { done() }

    /**
     * True when any logged request is a POST to exactly this path on the API host and contains
     * every one of parts, anywhere in the entry and in any order. The space after the path rules
     * out longer paths and query strings. With no parts it only asks whether the path was posted
     * at all, as the undo test does. For example, posted("/api/gmail/threads/bulk", "trash", id)
     * matches a bulk POST whose entry names both the action and that thread.
     */
    private fun posted(path: String, vararg parts: String) =
        servers.running.log.any { it.startsWith("POST https://api.example$path ") && parts.all(it::contains) }

    @Test
    fun inboxListsThreadsAndReadsOne() {
        open("/inbox")
        // Waiting for one row first makes sure the feed has loaded. The tap then opens a different
        // row, and that thread's message text shows the reading view opened.
        phone.waitFor("Priya Raman")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
    }

    @Test
    fun theDrawersInboxOpensTheInbox() {
        // Signs in through the ordinary start screen rather than opening a route, so the drawer
        // and the tab bar are both on screen when the menu is tapped.
        signIn()
        phone.waitFor("Account menu")
        phone.tap("Menu")
        // The drawer covers the tab bar's Inbox: the finger lands on the drawer's own.
        phone.tap("Inbox")
        // The start screen's board text going away shows that the tap navigated, and did more than
        // close the drawer.
        phone.waitGone("Renewals board")
        phone.waitFor("Priya Raman")
    }

    @Test
    fun replyGoesOutThroughTheMailbox() {
        open("/inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        // The reply field is found by text it shows, here part of its placeholder. The same text
        // finds the field again once it has emptied.
        phone.type("Maya", "Pricing attached.")
        phone.tap("Send reply")
        // The field empties at once, so the reply can't go twice.
        phone.waitFor("Reply to Maya...")
        // The send is checked against the request log. The recipient, a "Re:" subject and the
        // typed body must all appear in one POST entry to the send path.
        within { posted("/api/gmail/send", "maya@northwind.example", "Re: Renewal terms for 2025", "Pricing attached.") }
        phone.waitFor("Pricing attached.")
        // The mailbox keeps it as the thread's newest message, which shows when the thread is opened again.
        assertTrue(servers.running.resources.store["api.example/api/gmail/threads/18000000-0000-4000-8000-000000000001"].toString().contains("Pricing attached."))
        phone.back()
        // Waits for the thread's send button to go, so that the next tap lands on the list row and
        // not on the same name inside the thread that is still closing.
        phone.waitUntil { phone.texts().none { it == "Send reply" } }
        phone.tap("Maya Chen")
        phone.waitFor("Pricing attached.")
    }

    @Test
    fun aTypedReplyIsScheduled() {
        open("/inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        phone.type("Maya", "Pricing on Monday.")
        // The composer's tools stay beside typed words.
        phone.tap("Schedule")
        phone.tap("Tomorrow morning")
        phone.waitFor("Reply scheduled for")
        // Checked once, without waiting, because the scheduling request has to have gone out
        // before the confirmation text above can show.
        assertTrue(posted("/api/gmail/schedule", "Pricing on Monday."))
    }

    @Test
    fun theCaretGoesAfterAPickedEmoji() {
        // A single feed row on the Reddit channel, so the composer that opens is the Reddit one,
        // whose field shows the user name used to find it below.
        put("/api/inbox/feed", """{"total":1,"conversations":[{"id":"f1","channel":"reddit","conversation_ref":"r1","contact_name":"leepark","snippet":"Call me back"}]}""")
        open("/inbox")
        phone.tap("leepark")
        phone.type("u/leepark", "Ten working days")
        phone.tap("Emoji")
        phone.tap("😎")
        // Backspace takes the emoji it follows, not the letter before it.
        phone.press("Ten working days😎", "Backspace")
        // The failure lambda prints the screen's texts if the wait times out, so a wrong leftover
        // character shows in the test output.
        phone.waitUntil(failure = { "on screen: ${phone.texts()}" }) { "Ten working days" in phone.texts() }
    }

    @Test
    fun aReplyToAReceivedMailLeavesTheUsersOwnAddressOut() {
        signIn()
        phone.waitFor("Account menu")
        phone.tap("Inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        phone.type("Maya", "Pricing attached.")
        phone.tap("Send reply")
        // Recipient and body are checked first. The next line then only has to rule out the user's
        // own address appearing anywhere in a send entry.
        within { posted("/api/gmail/send", "maya@northwind.example", "Pricing attached.") }
        // Maya wrote to the user: the reply goes to her alone, with no Cc of the user's own address.
        assertFalse(posted("/api/gmail/send", "sam@everything.example"))
    }

    @Test
    fun emailSearchAsksTheMailbox() {
        open("/inbox?tab=inbox")
        phone.waitFor("Pilot kickoff")
        phone.type("Search", "renewal")
        // Waits for the unmatched thread to drop out first, so the match found next comes from the
        // search's answer rather than from the list loaded before it.
        within { phone.texts().none { it.contains("Pilot kickoff") } }
        phone.waitFor("Renewal terms for 2025")
        // In Sent, the person a mail went to finds it.
        phone.tap("Filter")
        phone.tap("Sent")
        // The search field is now found by the query it holds, and the person's name replaces that
        // query while the Sent folder is picked.
        phone.type("renewal", "priya")
        phone.waitFor("Proposal for Bluefin")
    }

    @Test
    fun anUndoneArchiveOfTheLastCardStaysInTheInbox() {
        open("/inbox?tab=inbox")
        // Narrowing to the label first leaves a single card in the stack that opens. Archiving
        // that card empties the stack.
        phone.tap("Filter")
        phone.tap("Customers")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        // Flicked up by its header: archived, and the stack, now empty, closes.
        rule.onAllNodesWithText("Renewal terms for 2025").onLast().performTouchInput { swipe(center, center - Offset(0f, 900f), 150) }
        within { posted("/api/gmail/threads/bulk", "archive", "18000000-0000-4000-8000-000000000001") }
        phone.tap("Undo")
        // Undo sends its own move back to the inbox after the archive has already gone out. Then
        // the stored thread must carry the INBOX label again.
        within { posted("/api/gmail/threads/bulk", "move_to_inbox", "18000000-0000-4000-8000-000000000001") }
        assertTrue(mailThread("18000000-0000-4000-8000-000000000001").toString().contains("\"INBOX\""))
    }

    @Test
    fun theLastCardTrashedGoesToTheTrashAfterItsUndoWindow() {
        open("/inbox?tab=inbox")
        phone.tap("Filter")
        phone.tap("Customers")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        // The last node with this description belongs to the front card. Earlier matches belong to
        // cards drawn behind it.
        rule.onAllNodesWithContentDescription("Move to trash").onLast().performClick()
        phone.waitFor("Moved to trash")
        // The stack has closed; the five-second timer still files the thread.
        within { posted("/api/gmail/threads/bulk", "trash", "18000000-0000-4000-8000-000000000001") }
        assertTrue(mailThread("18000000-0000-4000-8000-000000000001").toString().contains("\"TRASH\""))
        // Restored from the Trash (archived there and undone, back to the inbox): under its own folder again.
        phone.tap("Filter")
        phone.tap("Trash")
        phone.waitFor("Renewal terms for 2025")
        // In the Trash a left drag archives the row. Its Undo must send the thread back to the
        // inbox, after which it lists under its label once more.
        dragFirstRowLeft("Maya Chen")
        phone.tap("Undo")
        within { posted("/api/gmail/threads/bulk", "move_to_inbox", "18000000-0000-4000-8000-000000000001") }
        phone.tap("Filter")
        phone.tap("Customers")
        phone.waitFor("Renewal terms for 2025")
    }

    @Test
    fun aLinkToAMailThreadOpensIt() {
        // A link with a thread parameter opens straight into that thread's reading view, with the
        // reply field named after the counterpart.
        open("/inbox?thread=18000000-0000-4000-8000-000000000001")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        phone.waitFor("Reply to Maya...")
    }

    @Test
    fun aLinkToAMailThreadOutsideTheFeedNamesItsCounterpart() {
        // This thread is not in the feed, so its counterpart's name has to come from the thread
        // itself. The task form must not fall back to a placeholder name.
        open("/inbox?thread=18000000-0000-4000-8000-000000000003")
        phone.waitFor("Attached is the pilot proposal.")
        phone.waitFor("Priya Raman")
        phone.waitFor("+ Sequence")
        phone.tap("+ Task")
        phone.waitFor("Create task")
        assertFalse(phone.texts().contains("Unknown"))
    }

    @Test
    fun aLinkToAConversationByItsIdOpensIt() {
        open("/inbox/19000000-0000-4000-8000-000000000003")
        phone.waitFor("Do you have the deck?")
    }

    @Test
    fun aFirstStatusCanBeAddedToAnEmptyList() {
        open("/inbox")
        phone.tap("Liam Ortiz")
        phone.waitFor("Do you have the deck?")
        // Pulled down by its header: the status sheet, with no statuses yet.
        phone.swipe("Northwind", "down", 200f)
        phone.waitFor("No status")
        phone.type("Search status", "Hot lead")
        phone.tap("Create \"Hot lead\"")
        phone.waitFor("Status set to Hot lead")
        // The status call carries the conversation's id. The stored status list must then hold the
        // new name.
        within { posted("/api/inbox/status", "1b000000-0000-4000-8000-000000000001") }
        assertTrue(servers.running.resources.store["api.example/api/gmail/statuses"].toString().contains("Hot lead"))
    }

    @Test
    fun theStatusSheetReordersRenamesAndDeletesStatuses() {
        // Two statuses in a stored order. Moving the second up must send them reversed.
        put("/api/gmail/statuses", """{"statuses":[{"id":"st1","name":"Hot lead","color":"red"},{"id":"st2","name":"Won","color":"green"}]}""")
        open("/inbox")
        phone.tap("Liam Ortiz")
        phone.waitFor("Do you have the deck?")
        phone.swipe("Northwind", "down", 200f)
        phone.tap("Edit Won")
        phone.tap("Move up")
        // "No status" is no status of the workspace's: the order sent names the two alone.
        within { posted("/api/gmail/statuses/reorder", "[\"st2\",\"st1\"]") }
        // Reads the ids back from the stored list in order. toString on a JSON string keeps its
        // quotes, so the quotes are trimmed before comparing with plain strings.
        assertEquals(listOf("st2", "st1"), (servers.running.resources.store["api.example/api/gmail/statuses"]!!.jsonObject["statuses"] as JsonArray).map { it.jsonObject["id"].toString().trim('"') })
        phone.type("Won", "Closed won")
        phone.step("enter Closed won")
        phone.waitFor("Closed won")
        phone.tap("Edit Hot lead")
        phone.tap("Delete")
        phone.waitGone("Hot lead")
        // Polls until both changes have landed in the store: the new name present and the deleted
        // name gone.
        within { servers.running.resources.store["api.example/api/gmail/statuses"].toString().let { it.contains("Closed won") && !it.contains("Hot lead") } }
    }

    @Test
    fun aRefusedStatusCreateOrRenameSaysSoAndTheSheetGoesOn() {
        put("/api/gmail/statuses", """{"statuses":[{"id":"st1","name":"Hot lead","color":"red"}]}""")
        open("/inbox")
        phone.tap("Liam Ortiz")
        phone.waitFor("Do you have the deck?")
        phone.swipe("Northwind", "down", 200f)
        phone.waitFor("Hot lead")
        // The failing answer is put only after the sheet has shown its list. Loading therefore
        // succeeds, and only the create and the rename meet the 503.
        put("/api/gmail/statuses", """{"_status":503}""")
        phone.type("Search status", "Warm lead")
        phone.tap("Create \"Warm lead\"")
        phone.waitFor("Failed to create status")
        phone.tap("Edit Hot lead")
        phone.type("Hot lead", "Closed won")
        phone.step("enter Closed won")
        phone.waitFor("Failed to update status")
        // After the failed rename the old name still shows, so the sheet kept its last good list.
        phone.waitFor("Hot lead")
    }

    @Test
    fun theRecipientsSheetShowsTheThreadsRecipients() {
        open("/inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        phone.tap("Recipients")
        phone.waitFor("Add to To...")
        // Maya's chip, which can't be removed while she is the only recipient.
        assertTrue(phone.texts().dropWhile { it != "TO" }.takeWhile { it != "CC" }.contains("Maya"))
    }

    @Test
    fun aSuggestedContactIsAddedToTheRecipients() {
        open("/inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        phone.tap("Recipients")
        phone.type("Add to To...", "liam")
        phone.tap("liam@northwind.example")
        // Liam's chip, and no suggestion left under the field.
        within { phone.texts().dropWhile { it != "TO" }.takeWhile { it != "CC" }.let { "liam@northwind.example" in it && "Liam Ortiz" !in it } }
    }

    @Test
    fun foldersAndLabelsNarrowTheMailbox() {
        // Each folder pick replaces the one before it. Sent hides the inbox thread; the label then
        // shows that thread and hides the other one.
        open("/inbox?tab=inbox")
        phone.waitFor("Renewal terms for 2025")
        phone.tap("Filter")
        phone.tap("Sent")
        phone.waitFor("Proposal for Bluefin")
        assertFalse(phone.texts().any { it.contains("Renewal terms for 2025") })
        phone.tap("Filter")
        phone.tap("Customers")
        phone.waitFor("Renewal terms for 2025")
        assertFalse(phone.texts().any { it.contains("Pilot kickoff") })
    }

    @Test
    fun aMailThreadReadLeavesTheUnreadMail() {
        open("/inbox?tab=inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        // Opening the thread marks the stored thread read. The test waits for that before applying
        // Unread only, which must then leave the thread out.
        within { mailThread("18000000-0000-4000-8000-000000000001").toString().contains("\"is_read\":true") }
        phone.back()
        phone.waitUntil { phone.texts().none { it == "Send reply" } }
        phone.tap("Filter")
        phone.tap("Unread only")
        within { phone.texts().none { it.contains("Renewal terms for 2025") } }
    }

    @Test
    fun aStarredMailThreadIsInTheStarredFolder() {
        open("/inbox?tab=inbox")
        // Follows one thread through a star, a trash and a move out of the trash, checking which
        // folders list it after each step. The long press opens the row menu.
        phone.longPress("Priya Raman")
        phone.tap("Star")
        within { posted("/api/gmail/threads/bulk", "star", "18000000-0000-4000-8000-000000000002") }
        phone.tap("Filter")
        phone.tap("Starred")
        phone.waitFor("Pilot kickoff")
        assertFalse(phone.texts().any { it.contains("Renewal terms for 2025") })
        // Trashed, it is in the trash and leaves Starred.
        phone.tap("Priya Raman")
        phone.tap("Move to trash")
        within { posted("/api/gmail/threads/bulk", "trash", "18000000-0000-4000-8000-000000000002") }
        phone.tap("Filter")
        phone.tap("Trash")
        phone.waitFor("Pilot kickoff")
        phone.tap("Filter")
        phone.tap("Starred")
        phone.waitFor("No conversations")
        // Moved from the Trash to a folder: it leaves the Trash, and is under the folder and Starred again.
        phone.tap("Filter")
        phone.tap("Trash")
        phone.tap("Priya Raman")
        // Pulling the front card's header down opens the move sheet, where the label is picked as
        // the new folder.
        rule.onAllNodesWithText("Pilot kickoff").onLast().performTouchInput { swipe(center, center + Offset(0f, 600f), 200) }
        phone.tap("Customers")
        within { posted("/api/gmail/threads/bulk", "move_to_label", "Label_1", "18000000-0000-4000-8000-000000000002") }
        // Toasts left from the move are dismissed so they can't cover the filter button or add
        // matching text to the screen.
        Toasts.items.value.forEach { Toasts.dismiss(it.id) }
        phone.tap("Filter")
        phone.tap("Trash")
        phone.waitFor("No conversations")
        phone.tap("Filter")
        phone.tap("Customers")
        phone.waitFor("Pilot kickoff")
        phone.tap("Filter")
        phone.tap("Starred")
        phone.waitFor("Pilot kickoff")
    }

    @Test
    fun theDirectionPickNarrowsTheMailboxToCustomers() {
        open("/inbox?tab=inbox")
        phone.waitFor("Pilot kickoff")
        // Direction is a pick separate from the folder filter. Its Customers choice hides the
        // other thread.
        phone.tap("Direction")
        phone.tap("Customers")
        within { phone.texts().none { it.contains("Pilot kickoff") } }
        phone.waitFor("Renewal terms for 2025")
    }

    @Test
    fun theSentThreadOpens() {
        open("/inbox?tab=inbox")
        phone.tap("Filter")
        phone.tap("Sent")
        phone.tap("Proposal for Bluefin")
        phone.waitFor("Reply to Priya...")
        assertFalse(phone.texts().contains("Not found"))
        // A reply goes to the one the sent mail went to.
        phone.type("Priya", "Any thoughts on the proposal?")
        phone.tap("Send reply")
        // The reply goes to the sent mail's recipient, not to the user who sent it.
        within { posted("/api/gmail/send", "priya@bluefin.example", "Any thoughts on the proposal?") }
    }
    @Test
    fun aSavedViewAppliesItsFilters() {
        open("/inbox?tab=inbox")
        phone.waitFor("Renewal terms for 2025")
        phone.tap("Filter")
        phone.tap("Sent")
        phone.waitFor("Proposal for Bluefin")
        phone.tap("Filter")
        // Typing into the filter sheet's name field and sending the keyboard action saves the
        // current filters as a named view.
        phone.type("Save as a view", "Sent mail")
        rule.onNodeWithText("Sent mail").performImeAction()
        phone.waitFor("View saved")
        // The stored view keeps the Sent folder's label id.
        assertTrue(servers.running.resources.store["api.example/api/gmail/views"].toString().contains("SENT"))
        phone.tap("Starred")
        // Picking Starred moves away from Sent, so the sent thread leaves the list before the view
        // is tried.
        within { phone.texts().none { it.contains("Proposal for Bluefin") } }
        phone.tap("Filter")
        // Picking the view by its name must bring back the Sent filter and the thread with it.
        phone.tap("Sent mail")
        phone.waitFor("Proposal for Bluefin")
    }

    @Test
    fun aMailCardPulledDownMovesToAFolder() {
        open("/inbox?tab=inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        // Pulled down by its header (the thread itself scrolls).
        rule.onAllNodesWithText("Renewal terms for 2025").onLast().performTouchInput { swipe(center, center + Offset(0f, 600f), 200) }
        phone.tap("Customers")
        // The move is one bulk call that carries the move_to_label action, the label's id and the
        // thread's id.
        within { posted("/api/gmail/threads/bulk", "move_to_label", "Label_1", "18000000-0000-4000-8000-000000000001") }
        phone.waitFor("Moved to Customers")
        // The mailbox now files it under the label, not the inbox.
        Toasts.items.value.forEach { Toasts.dismiss(it.id) }
        phone.back()
        phone.tap("Filter")
        phone.tap("Customers")
        phone.waitFor("Renewal terms for 2025")
    }

    /** Drags the first row showing [text] left by hand, the app's main looper running between moves as it does between frames. */
    private fun dragFirstRowLeft(text: String) {
        // Takes the first match, which is the list row rather than any other node with the same
        // text.
        val row = rule.onAllNodesWithText(text).onFirst()
        // Down, the moves and up are separate calls, so one gesture spans the looper runs between
        // them.
        row.performTouchInput { down(center) }
        // Thirteen moves of 50 px take the finger 650 px left in all. Each is followed by 16 ms of
        // main-looper time, about one frame, so the row's swipe state updates between moves.
        repeat(13) { row.performTouchInput { moveBy(Offset(-50f, 0f)) }; ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        row.performTouchInput { up() }
    }

    @Test
    fun aMailRowSwipedLeftIsArchived() {
        open("/inbox?tab=inbox")
        phone.waitFor("Pilot kickoff")
        // The row is found by the day text it shows. The archive checked next is for the thread
        // behind that row.
        dragFirstRowLeft("5 Jan")
        phone.waitFor("Archived")
        within { posted("/api/gmail/threads/bulk", "archive", "18000000-0000-4000-8000-000000000002") }
        // Archived, the stored thread no longer carries the INBOX label.
        assertFalse(mailThread("18000000-0000-4000-8000-000000000002").toString().contains("\"INBOX\""))
    }

    @Test
    fun aRowsArchiveUndoneStaysInTheInbox() {
        open("/inbox?tab=inbox")
        phone.waitFor("Pilot kickoff")
        dragFirstRowLeft("5 Jan")
        phone.tap("Undo")
        within { posted("/api/gmail/threads/bulk", "move_to_inbox", "18000000-0000-4000-8000-000000000002") }
        // The word is quoted so it matches only a JSON string of exactly that value. No archive
        // may have gone out at all, only the move back.
        assertFalse(posted("/api/gmail/threads/bulk", "\"archive\""))
        assertTrue(mailThread("18000000-0000-4000-8000-000000000002").toString().contains("\"INBOX\""))
        // The list's count stands with the row back in it.
        within { phone.texts().any { it.startsWith("1–2 of 2") } }
    }

    @Test
    fun aRowArchivedFromAllStaysOutOfItUntilBackInTheInbox() {
        open("/inbox")
        phone.waitFor("Priya Raman")
        // Archived from the mixed feed, not from the Email tab.
        dragFirstRowLeft("Maya Chen")
        within { posted("/api/gmail/threads/bulk", "archive", "18000000-0000-4000-8000-000000000001") }
        // All loads again (after the Email tab): she stays out.
        phone.tap("Email")
        phone.waitFor("Pilot kickoff")
        phone.tap("All")
        phone.waitFor("Liam Ortiz")
        assertFalse(phone.texts().contains("Maya Chen"))
        // Her label's card archived and undone: back in the inbox, and in All.
        phone.tap("Email")
        phone.tap("Filter")
        phone.tap("Customers")
        phone.tap("Maya Chen")
        // Flicks the front card up to archive it, as in the single-card test above.
        rule.onAllNodesWithText("Renewal terms for 2025").onLast().performTouchInput { swipe(center, center - Offset(0f, 900f), 150) }
        phone.tap("Undo")
        within { posted("/api/gmail/threads/bulk", "move_to_inbox", "18000000-0000-4000-8000-000000000001") }
        phone.tap("All")
        phone.waitFor("Maya Chen")
    }

    @Test
    fun pullingTheFeedDownReloadsIt() {
        open("/inbox")
        phone.waitFor("Priya Raman")
        // The new answer is put before the pull, so a reload is the only way the new row can
        // appear.
        put("/api/inbox/feed", """{"total":1,"conversations":[{"id":"f1","channel":"sms","contact_name":"Lee Park","snippet":"Call me back"}]}""")
        // Pulled by hand from the first row, the app's main looper running between moves.
        val row = rule.onAllNodesWithText("Maya Chen").onFirst()
        row.performTouchInput { down(center) }
        // Twelve moves of 60 px pull 720 px down in all. Each is followed by 16 ms of main-looper
        // time so the refresh follows the finger.
        repeat(12) { row.performTouchInput { moveBy(Offset(0f, 60f)) }; ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        row.performTouchInput { up() }
        phone.waitFor("Lee Park")
    }

    @Test
    fun aLiveChangeOnTheWorkspaceBusReloadsTheFeed() {
        open("/inbox")
        phone.waitFor("Priya Raman")
        val topic = "realtime:ws:0b000000-0000-4000-8000-000000000001"
        // Waits until the app has joined the workspace topic. A broadcast sent before that would
        // reach no one, and the feed would never reload.
        within { topic in servers.running.realtime.topics }
        put("/api/inbox/feed", """{"total":1,"conversations":[{"id":"f1","channel":"sms","contact_name":"Lee Park","snippet":"Call me back"}]}""")
        // The event names the inbox scope. The changed answer put just before it is what the
        // reload has to show.
        servers.running.realtime.broadcast(topic, "data", Json.parseToJsonElement("""{"scope":"inbox","entity":"sms"}""").jsonObject)
        phone.waitFor("Lee Park")
    }

    @Test
    fun aTextOpenedStaysReadWhenTheInboxIsOpenedAgain() {
        put("/api/inbox/feed", """{"total":1,"conversations":[{"id":"f1","channel":"imessage","conversation_ref":"im1","contact_name":"Nora Vance",
            "snippet":"See you at lunch","is_read":false,"unread_count":2}]}""")
        open("/inbox")
        phone.tap("Nora Vance")
        phone.waitFor("Message Nora...")
        // Opening the text posts a mark-read carrying its conversation_ref.
        within { posted("/api/inbox/mark-read", "im1") }
        phone.back()
        // Goes to another tab and back so that the inbox opens again rather than staying as it
        // was.
        phone.tap("Brief")
        phone.tap("Inbox")
        phone.longPress("Nora Vance")
        // The long-press menu offers Mark as unread, which shows the row is still read.
        phone.waitFor("Mark as unread")
    }

    @Test
    fun aCardsSecondStatusUndoneGoesBackToItsFirst() {
        put("/api/gmail/statuses", """{"statuses":[{"id":"st1","name":"Hot lead","color":"red"},{"id":"st2","name":"Cold lead","color":"blue"}]}""")
        put("/api/inbox/feed", """{"total":1,"conversations":[{"id":"f1","channel":"imessage","conversation_ref":"im1","contact_name":"Nora Vance",
            "snippet":"See you at lunch","is_read":false,"unread_count":2}]}""")
        open("/inbox")
        phone.tap("Nora Vance")
        phone.waitFor("Message Nora...")
        // Each pull on the open conversation's header opens the status sheet for the front card.
        val pullDown = { rule.onAllNodesWithText("Nora Vance").onLast().performTouchInput { swipe(center, center + Offset(0f, 600f), 200) } }
        pullDown(); phone.tap("Hot lead"); phone.waitFor("Status set to Hot lead")
        // Dismissing the first toast lets the next toast's Undo belong to the second change.
        Toasts.items.value.forEach { Toasts.dismiss(it.id) }
        pullDown(); phone.tap("Cold lead"); phone.waitFor("Status set to Cold lead")
        phone.tap("Undo")
        // Undo restores the first status in the stored feed, not an empty one.
        within { (servers.running.resources.store["api.example/api/inbox/feed"]!!.jsonObject["conversations"] as JsonArray)[0].jsonObject["status_id"] == JsonPrimitive("st1") }
    }

    @Test
    fun aRowsLongPressMenuStarsIt() {
        open("/inbox")
        phone.longPress("Liam Ortiz")
        phone.tap("Star")
        // The star is stored as a row keyed by the conversation's reference.
        waitForStandIn { servers.running.tables.rows("conversation_stars").any { it["conversation_ref"] == JsonPrimitive("1b000000-0000-4000-8000-000000000001") } }
    }

    @Test
    fun aMailRowsStarStaysAfterTheFeedReloads() {
        open("/inbox")
        phone.longPress("Priya Raman")
        phone.tap("Star")
        // Starring sends a bulk star for the feed row's id.
        within { posted("/api/gmail/threads/bulk", "star", "19000000-0000-4000-8000-000000000002") }
        // The feed's own row holds it, so the All feed shows it starred when it loads again.
        assertTrue((servers.running.resources.store["api.example/api/inbox/feed"]!!.jsonObject["conversations"] as JsonArray)
            .any { it.jsonObject["contact_name"] == JsonPrimitive("Priya Raman") && it.jsonObject["is_starred"] == JsonPrimitive(true) })
        // Leaving for settings and coming back makes the inbox load its feed again. The row menu
        // must then offer Unstar.
        phone.open("/settings")
        phone.open("/inbox")
        phone.longPress("Priya Raman")
        phone.waitFor("Unstar")
    }

    @Test
    fun pickedMailRowsTakeANewTag() {
        open("/inbox")
        // Tapping the initials avatar selects the row instead of opening it.
        phone.tap("MC")
        phone.waitFor("1 selected")
        phone.tap("Tag")
        phone.type("Search tag", "Renewal")
        phone.tap("Create \"Renewal\"")
        waitForStandIn {
            // Finds the new tag's id by its name, then a link row joining that tag to the thread.
            val tag = servers.running.tables.rows("tags").firstOrNull { it["name"] == JsonPrimitive("Renewal") }?.get("id")
            tag != null && servers.running.tables.rows("gmail_thread_tags")
                .any { it["tag_id"] == tag && it["thread_id"] == JsonPrimitive("18000000-0000-4000-8000-000000000001") }
        }
    }

    @Test
    fun aCardIsTaggedAndItsPersonEnrolledFromItsChips() {
        // An active contact outreach sequence, which gives the Sequence chip something to offer.
        servers.running.tables.rows("sequences") += row("id" to "1e000000-0000-4000-8000-000000000030", "name" to "Renewal nurture",
            "status" to "active", "kind" to "contact_outreach", "updated_at" to "2026-12-01T10:00:00Z")
        open("/inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        // The front card's chips (the cards behind it draw theirs too).
        rule.onAllNodesWithText("+ Tag").onLast().performClick()
        phone.type("Search tag", "Pricing")
        phone.tap("Create \"Pricing\"")
        // The card shows its new tag, and the mailbox keeps it on the thread.
        within { phone.texts().contains("Pricing") }
        waitForStandIn { servers.running.tables.rows("gmail_thread_tags").any { it["thread_id"] == JsonPrimitive("18000000-0000-4000-8000-000000000001") } }
        rule.onAllNodesWithText("+ Sequence").onLast().performClick()
        phone.tap("Renewal nurture")
        // Enrolment posts to the sequence's own path with the card's person's id.
        within { posted("/api/sequences/1e000000-0000-4000-8000-000000000030/enroll", "0e000000-0000-4000-8000-000000000001") }
        phone.waitFor("Added to Renewal nurture")
    }

    @Test
    fun aRowsMenuSetsItsStatus() {
        put("/api/gmail/statuses", """{"statuses":[{"id":"st1","name":"Hot lead","color":"red"}]}""")
        open("/inbox")
        phone.longPress("Liam Ortiz")
        // The row menu lists each status as a "Status: " item.
        phone.tap("Status: Hot lead")
        phone.waitFor("Status set to Hot lead")
        within { phone.texts().contains("Hot lead") }
        // The stored feed row takes the status id.
        within { (servers.running.resources.store["api.example/api/inbox/feed"]!!.jsonObject["conversations"] as JsonArray)
            .any { it.jsonObject["contact_name"] == JsonPrimitive("Liam Ortiz") && it.jsonObject["status_id"] == JsonPrimitive("st1") } }
    }

    @Test
    fun aRowsStatusPillClearsItsStatus() {
        put("/api/gmail/statuses", """{"statuses":[{"id":"st1","name":"Hot lead","color":"red"}]}""")
        // The row already carries a status, which shows as a pill on it.
        put("/api/inbox/feed", """{"total":1,"conversations":[{"id":"f1","channel":"linkedin","conversation_ref":"1b000000-0000-4000-8000-000000000001",
            "contact_name":"Liam Ortiz","snippet":"Saw your talk on renewals","status_id":"st1","last_message_at":"2025-01-04T10:00:00Z"}]}""")
        open("/inbox")
        // Tapping the pill clears the status.
        phone.tap("Hot lead")
        phone.waitFor("Status cleared")
        within { posted("/api/inbox/status", "1b000000-0000-4000-8000-000000000001") }
        // The cleared status is stored as JSON null rather than being dropped.
        assertTrue((servers.running.resources.store["api.example/api/inbox/feed"]!!.jsonObject["conversations"] as JsonArray)[0].jsonObject["status_id"] is kotlinx.serialization.json.JsonNull)
    }

    @Test
    fun aStatusChangeUndoneGoesBackToTheLastStatus() {
        put("/api/gmail/statuses", """{"statuses":[{"id":"st1","name":"Hot lead","color":"red"},{"id":"st2","name":"Won","color":"green"}]}""")
        put("/api/inbox/feed", """{"total":1,"conversations":[{"id":"f1","channel":"linkedin","conversation_ref":"1b000000-0000-4000-8000-000000000001",
            "contact_name":"Liam Ortiz","snippet":"Saw your talk on renewals","status_id":"st1","last_message_at":"2025-01-04T10:00:00Z"}]}""")
        open("/inbox")
        phone.longPress("Liam Ortiz")
        phone.tap("Status: Won")
        phone.tap("Undo")
        // Two status calls are expected: the change, then the undo putting the first status back.
        within { servers.running.log.count { it.startsWith("POST https://api.example/api/inbox/status ") } == 2 }
        within { (servers.running.resources.store["api.example/api/inbox/feed"]!!.jsonObject["conversations"] as JsonArray)[0].jsonObject["status_id"] == JsonPrimitive("st1") }
    }
    @Test
    fun pickedRowsAreStarredTogether() {
        open("/inbox")
        // Tapping the initials avatar selects the row.
        phone.tap("LO")
        phone.waitFor("1 selected")
        phone.tap("Star")
        waitForStandIn { servers.running.tables.rows("conversation_stars").any { it["conversation_ref"] == JsonPrimitive("1b000000-0000-4000-8000-000000000001") } }
    }

    @Test
    fun aStatusIsRecoloredFromTheSheet() {
        put("/api/gmail/statuses", """{"statuses":[{"id":"st1","name":"Hot lead","color":"red"}]}""")
        open("/inbox")
        phone.tap("Liam Ortiz")
        phone.waitFor("Do you have the deck?")
        phone.swipe("Northwind", "down", 200f)
        phone.tap("Edit Hot lead")
        // The editor's ten swatches come just before its Move up; the second is Peach.
        val clickable = rule.onAllNodes(hasClickAction())
        val up = rule.onAllNodes(hasContentDescription("Move up")).fetchSemanticsNodes().last().id
        // Counts back from the last Move up among all clickable nodes. With the ten swatches just
        // before it, index minus 10 is the first swatch and minus 9 the second. If Move up were
        // clickable node 30, the swatches would be 20 to 29 and this clicks 21.
        clickable[clickable.fetchSemanticsNodes().indexOfFirst { it.id == up } - 9].performClick()
        // The stored status list now carries the second swatch's colour code.
        within { servers.running.resources.store["api.example/api/gmail/statuses"].toString().contains("#FBE4D8") }
    }

    @Test
    fun aGifPickedInTheComposerIsStaged() {
        // Search answers with one result whose preview and full image both point at the media path
        // that is served next.
        put("/api/giphy/search", """{"results":[{"id":"g1","title":"Thumbs up","preview":"https://api.example/media/g1.gif",
            "full":"https://api.example/media/g1.gif","previewWidth":200,"previewHeight":100}],"hasMore":false}""")
        put("/media/g1.gif", "\"GIF89a\"")
        open("/inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        phone.tap("GIF")
        phone.tap("Thumbs up")
        // The staged attachment is named from the result's title, hyphenated, followed by its id.
        phone.waitFor("Thumbs-up-g1.gif")
    }

    @Test
    fun aTaskIsMadeForTheCardsPerson() {
        open("/inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        rule.onAllNodesWithText("+ Task").onLast().performClick()
        // The task form opens with the Reply Email type already picked for a mail card.
        phone.waitFor("Reply Email")
        phone.type("Notes", "Send the pricing sheet")
        phone.tap("Create task")
        phone.waitFor("Task created")
        // The task post carries the card's person id, the reply_email type, the notes and the
        // thread id.
        within { posted("/api/tasks", "0e000000-0000-4000-8000-000000000001", "reply_email", "Send the pricing sheet", "18000000-0000-4000-8000-000000000001") }
        assertTrue(servers.running.resources.store["api.example/api/tasks"].toString().contains("Send the pricing sheet"))
    }

    @Test
    fun aCardsTaskIsAssignedToAMember() {
        open("/inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        rule.onAllNodesWithText("+ Task").onLast().performClick()
        // Tapping the assignee opens the member list, which includes the signed-in member.
        phone.tap("Me")
        phone.waitFor("Sam Rivera")
        phone.tap("Alex Kim")
        phone.tap("Create task")
        // The post carries the picked member's id.
        within { posted("/api/tasks", "0a1b2c3d-0000-4000-8000-000000000002") }
    }

    @Test
    fun aVoiceNotePlaysAndALinkShowsItsPreview() {
        // Every media player prepared in this test reports a 3,000 ms duration and no preparation
        // delay, so the voice note can start playing.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        // Serves a page with an Open Graph title on the news host. The link in the message added
        // below takes its preview from that page.
        put("/case-study", "\"<html><head><meta property='og:title' content='How Northwind renewed early'></head></html>\"", "news.example")
        // An inbound message with the link, then a later audio message with no text, both on the
        // seeded conversation.
        servers.running.tables.rows("linkedin_messages") += row("id" to "lm3", "conversation_id" to "1b000000-0000-4000-8000-000000000001",
            "content" to "Our story: https://news.example/case-study", "is_outbound" to false, "sender_name" to "Liam Ortiz", "sent_at" to "2025-01-04T10:30:00Z")
        servers.running.tables.rows("linkedin_messages") += row("id" to "lm4", "conversation_id" to "1b000000-0000-4000-8000-000000000001",
            "content" to "", "media_url" to "https://files.example/note.m4a", "media_type" to "audio", "is_outbound" to false, "sender_name" to "Liam Ortiz",
            "sent_at" to "2025-01-04T10:40:00Z")
        open("/inbox")
        phone.tap("Liam Ortiz")
        phone.waitFor("How Northwind renewed early")
        phone.tap("Play voice note")
        phone.waitFor("Playing")
    }

    @Test
    fun aMessagesFileOutsideTheMediaMountIsNotFetched() {
        // This answer sits at the path the ".." segment resolves to, so it would show up if the
        // app fetched it.
        put("/api/messages/secret.pdf", "\"not for this message\"")
        // The media URL climbs out of the media mount with "..".
        tapAFileFromLiam("lm5", "/api/messages/media/../secret.pdf")
        phone.waitFor("This file can't be opened")
    }

    @Test
    fun aMessagesFileUnderTheMediaMountOpensThroughTheFileProvider() {
        put("/api/messages/media/deck.pdf", "\"the deck\"")
        tapAFileFromLiam("lm6", "/api/messages/media/deck.pdf")
        // The started intent is read from the activity's shadow. nextStartedActivity gives null
        // until something has been started, so it is polled.
        var view: android.content.Intent? = null
        phone.waitUntil { view = shadowOf(rule.activity).nextStartedActivity; view != null }
        assertEquals("content", view!!.data!!.scheme)
        // Reading the content URI through the content resolver returns the bytes served at the
        // media path.
        assertEquals("the deck", rule.activity.contentResolver.openInputStream(view!!.data!!)!!.use { it.readBytes().decodeToString() })
    }

    /** Liam Ortiz sends a file message whose media is at [mediaUrl]; his conversation is opened and the file tapped. */
    private fun tapAFileFromLiam(id: String, mediaUrl: String) {
        // An inbound file message with empty text on the seeded conversation. Its File label is
        // what is tapped below.
        servers.running.tables.rows("linkedin_messages") += row("id" to id, "conversation_id" to "1b000000-0000-4000-8000-000000000001",
            "content" to "", "media_url" to mediaUrl, "media_type" to "file", "is_outbound" to false,
            "sender_name" to "Liam Ortiz", "sent_at" to "2025-01-04T10:40:00Z")
        open("/inbox")
        phone.tap("Liam Ortiz")
        phone.tap("File")
    }

    @Test
    fun aLinkedInReplyTheyHaveSeenIsMarkedSeen() {
        val convos = servers.running.tables.rows("linkedin_conversations")
        // Replaces the first conversation row with a copy that records when the peer last saw it,
        // later than the reply added below.
        convos[0] = JsonObject(convos[0] + ("peer_seen_at" to JsonPrimitive("2025-01-04T12:00:00Z")))
        servers.running.tables.rows("linkedin_messages") += row("id" to "lm2", "conversation_id" to "1b000000-0000-4000-8000-000000000001",
            "content" to "Here is the deck", "is_outbound" to true, "sent_at" to "2025-01-04T11:00:00Z")
        open("/inbox")
        phone.tap("Liam Ortiz")
        phone.waitFor("Here is the deck")
        // "Seen " with its trailing space is the start of the seen label.
        phone.waitFor("Seen ")
    }

    @Test
    fun aLongThreadShowsItsEarlierMessagesOnAsk() {
        // Builds 55 messages with two-digit minutes, so their times sort in message order.
        val messages = (1..55).joinToString(",") { i ->
            """{"id":"m$i","thread_id":"18000000-0000-4000-8000-000000000002","subject":"Pilot kickoff","from_name":"Priya Raman",
               "from_email":"priya@bluefin.example","body_text":"Message $i","internal_date":"2025-01-05T10:${"%02d".format(i)}:00Z"}"""
        }
        // The thread answer is replaced wholesale with these messages.
        put("/api/gmail/threads/18000000-0000-4000-8000-000000000002",
            """{"thread":{"thread_id":"18000000-0000-4000-8000-000000000002","subject":"Pilot kickoff"},"messages":[$messages]}""")
        open("/inbox")
        phone.tap("Priya Raman")
        // The newest message shows first. The test expects the five oldest to be held back behind
        // a button.
        phone.waitFor("Message 55")
        // Scrolled up to the top of the thread.
        // Scrolled up to the top of the thread (the list's node goes with the rows it held, so the call may not return cleanly).
        runCatching { rule.onAllNodes(hasScrollToNodeAction()).filter(hasAnyDescendant(hasText("Message 55"))).onFirst()
            .performScrollToNode(hasText("Show 5 earlier")) }
        phone.tap("Show 5 earlier")
        // No "Show N earlier" button of any count remains once they are shown.
        within { phone.texts().none { it.startsWith("Show ") && it.endsWith(" earlier") } }
    }

    @Test
    fun aNewEmailGoesOutAndIsFiledAsSent() {
        open("/inbox")
        phone.tap("New email")
        phone.type("To", "dana@lee.example")
        phone.type("Subject", "Deck for Thursday")
        phone.type("Message", "Here it is.")
        phone.tap("Send email")
        phone.waitFor("Email sent")
        // The send carries the typed recipient, subject and body.
        within { posted("/api/gmail/send", "dana@lee.example", "Deck for Thursday", "Here it is.") }
        phone.tap("Email")
        phone.tap("Filter")
        phone.tap("Sent")
        // The Sent folder lists the new thread.
        phone.waitFor("Deck for Thursday")
    }

    @Test
    fun aNewEmailToAPersonOnRecordIsNamedByThem() {
        open("/inbox?tab=inbox")
        phone.tap("New email")
        phone.type("To", "maya@northwind.example")
        phone.type("Subject", "Updated pricing")
        phone.type("Message", "Here it is.")
        phone.tap("Send email")
        phone.waitFor("Email sent")
        phone.tap("Filter")
        phone.tap("Sent")
        phone.tap("Updated pricing")
        // The sent thread is named by Maya, as its reply goes to her, not by the user who sent it.
        phone.waitFor("Reply to Maya...")
        // The user's own name does not show in the opened thread.
        assertFalse(phone.texts().contains("Sam Rivera"))
    }

    @Test
    fun aChannelTabListsOnlyItsConversations() {
        open("/inbox?tab=linkedin")
        phone.waitFor("Liam Ortiz")
        // Exact matches are used, so a snippet that mentions a name doesn't fail the check.
        assertFalse(phone.texts().any { it == "Maya Chen" || it == "Priya Raman" })
    }

    @Test
    fun aFeedSearchCountsTheConversationsItFinds() {
        open("/inbox")
        // The count line covers all three rows before the search.
        phone.waitFor("1–3 of 3")
        phone.type("Search", "renewals")
        within { phone.texts().none { it == "Maya Chen" } }
        // The search narrows the count to the single match.
        phone.waitFor("1–1 of 1")
    }

    @Test
    fun theMoveSheetSaysWhenTheFoldersFailToLoad() {
        // The folders fail to load, and the move sheet then says so.
        put("/api/gmail/labels", """{"_status":503}""")
        open("/inbox?tab=inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        rule.onAllNodesWithText("Renewal terms for 2025").onLast().performTouchInput { swipe(center, center + Offset(0f, 600f), 200) }
        phone.waitFor("Couldn't load folders")
    }

    @Test
    fun aNewFolderIsMadeFromTheMoveSheet() {
        open("/inbox?tab=inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        rule.onAllNodesWithText("Renewal terms for 2025").onLast().performTouchInput { swipe(center, center + Offset(0f, 600f), 200) }
        phone.type("Search or create", "Partners")
        // The button label uses curly quotes.
        phone.tap("Create “Partners”")
        phone.waitFor("Moved to Partners")
        // Reads the new label's id from the stored labels by its name.
        val labels = servers.running.resources.store["api.example/api/gmail/labels"]!!.jsonObject["labels"] as JsonArray
        val partners = labels.map { it.jsonObject }.first { it["name"] == JsonPrimitive("Partners") }["id"]!!
        // The thread's stored labels hold that id.
        within { mailThread("18000000-0000-4000-8000-000000000001").jsonObject["labels"].toString().contains(partners.toString()) }
    }

    @Test
    fun aFollowUpSetWithAReplyIsKeptForTheConversation() {
        // With no cookies the phone has no LinkedIn session.
        CookieManager.getInstance().removeAllCookies(null)
        open("/inbox")
        phone.tap("Liam Ortiz")
        phone.waitFor("Do you have the deck?")
        phone.tap("Follow up")
        phone.tap("In 3 days")
        phone.type("Liam", "Sending it now")
        phone.tap("Send reply")
        // The follow-up post carries the conversation id and the person's id.
        within { posted("/api/follow-ups", "1b000000-0000-4000-8000-000000000001", "0e000000-0000-4000-8000-000000000002") }
        assertTrue(servers.running.resources.store["api.example/api/follow-ups"].toString().contains("1b000000-0000-4000-8000-000000000001"))
        // Opened again, the conversation shows its follow-up as set.
        phone.back()
        phone.waitUntil { phone.texts().none { it == "Send reply" } }
        phone.tap("Liam Ortiz")
        phone.tap("Follow up")
        phone.tap("Remove follow-up")
        // Removing the follow-up drops it from the store.
        within { !servers.running.resources.store["api.example/api/follow-ups"].toString().contains("1b000000-0000-4000-8000-000000000001") }
    }

    @Test
    fun entityInboxShowsOnePersonsConversations() {
        put("/api/inbox/entity-conversations",
            """{"conversations":[{"id":"ec1","channel":"linkedin","contact_id":"p9","contact_name":"Dana Lee","snippet":"Saw your post on pricing"}]}""")
        // The route carries the person's id and the display name.
        open("/inbox/conversations?contact_id=p9&name=Dana%20Lee")
        phone.waitFor("Saw your post on pricing")
    }

    @Test
    fun aPersonsConversationsAreOnlyTheirs() {
        open("/inbox/conversations?contact_id=0e000000-0000-4000-8000-000000000001&name=Maya%20Chen")
        phone.waitFor("Can you send the updated pricing?")
        // Liam is at Maya's company and Priya elsewhere: neither's conversation is hers.
        assertFalse(phone.texts().toString(), phone.texts().any { "Saw your talk on renewals" in it || "Looking forward to Thursday." in it })
        // The other conversations are still in the stored feed. Their absence on screen therefore
        // comes from the app narrowing to the person.
        assertTrue(servers.running.resources.store["api.example/api/inbox/feed"].toString().contains("Saw your talk on renewals"))
    }

    @Test
    fun peopleAndCompaniesListTheRecordsAndSearchNarrowsThem() {
        open("/inbox?tab=people")
        phone.waitFor("Jonas Weber")
        phone.waitFor("Can you send the updated pricing?")
        phone.type("Search people...", "Maya")
        within { phone.texts().none { it == "Jonas Weber" } }
        phone.waitFor("Maya Chen")
        // A search that matches no one says so.
        phone.type("Maya", "Mayq")
        phone.waitFor("No conversations yet")
        phone.tap("Companies")
        phone.waitFor("Harbor Health")
        phone.waitFor("Bluefin Labs")
    }

    @Test
    fun peopleRetryAfterAFailedLoadListsThem() {
        put("/api/inbox/people", """{"_status":503}""")
        open("/inbox?tab=people")
        phone.waitFor("Retry")
        // Removes the failing answer by its host-and-path key, so the retry gets the usual answer.
        servers.running.resources.store.remove(servers.running.resources.key("api.example", "/api/inbox/people"))
        phone.tap("Retry")
        phone.waitFor("Jonas Weber")
    }

    @Test
    fun socialShowsPostsAndLikesOnX() {
        open("/social")
        phone.waitFor("Shipping our renewal playbook today.")
        // The like count is the tap target.
        phone.tap("37")
        // The like call carries the post's id and true.
        within { posted("/api/x/posts/like", "1870000000000000001", "true") }
        // The like counts on the post.
        phone.waitFor("38")
    }

    @Test
    fun aLinkedInReactorsTapOpensTheirProfile() {
        CookieManager.getInstance().setCookie("https://www.linkedin.com", "li_at=AQEDAT-session; Path=/")
        CookieManager.getInstance().setCookie("https://www.linkedin.com", "JSESSIONID=\"ajax:1234\"; Path=/")
        // What LinkedIn's sign-in page leaves once the person has signed in there.
        LinkedInCookies.captureFromWebView()
        put("/api/social/feed", """{"posts":[{"id":"lp1","platform":"linkedin","source":"external","kind":"person","content":"Renewals are a team sport.",
            "posted_at":"2025-01-06T07:00:00Z","ugc_post_urn":"urn:li:ugcPost:1","metrics":{"likes":1},"author":{"id":"maya","name":"Maya Chen"}}],"upcoming":[],"recentPublished":[]}""")
        // The reactions answer on LinkedIn's host. ${'$'} writes a literal dollar sign, so "$type"
        // is not read as a Kotlin template.
        put("/voyager/api/graphql", """{"included":[{"${'$'}type":"com.linkedin.voyager.dash.social.Reaction","reactionType":"LIKE",
            "reactorLockup":{"title":{"text":"Dana Lee"},"navigationUrl":"https://www.linkedin.com/in/dana-lee"}}]}""", "www.linkedin.com")
        open("/social")
        phone.tap("Renewals are a team sport.")
        phone.tap("Reactions")
        phone.tap("Dana Lee")
        // The profile opened is the reactor's navigation URL with a trailing slash added.
        assertEquals("https://www.linkedin.com/in/dana-lee/", shadowOf(rule.activity).nextStartedActivity?.dataString)
    }

    @Test
    fun pickingWhoPostedNarrowsTheSocialFeed() {
        put("/api/social/feed", """{"posts":[
            {"id":"p1","platform":"linkedin","source":"external","kind":"person","content":"Renewals are a team sport.","posted_at":"2025-01-06T07:00:00Z",
             "metrics":{"likes":3,"comments":0},"author":{"id":"maya","name":"Maya Chen"}},
            {"id":"p2","platform":"linkedin","source":"external","kind":"person","content":"Pilot week one is done.","posted_at":"2025-01-05T07:00:00Z",
             "metrics":{"likes":5,"comments":1},"author":{"id":"priya","name":"Priya Raman"}}],"upcoming":[],"recentPublished":[]}""")
        open("/social")
        phone.waitFor("Pilot week one is done.")
        // The side section below the posts.
        rule.onAllNodesWithText("Priya Raman").onLast().performClick()
        phone.waitFor("Everyone")
        within { phone.texts().none { it == "Renewals are a team sport." } }
        phone.waitFor("Pilot week one is done.")
    }

    @Test
    fun aPostsRepliesOpenAndAReplyGoesOutOnX() {
        open("/social")
        phone.tap("Shipping our renewal playbook today.")
        phone.waitFor("No comments yet.")
        phone.type("Post your reply", "Congrats on the launch")
        phone.tap("Reply")
        within { posted("/api/x/posts/reply", "1870000000000000001", "Congrats on the launch") }
        // The thread reloads from X's side, where the reply now is.
        within { phone.texts().none { it == "No comments yet." } }
        phone.waitFor("Congrats on the launch")
        // The stored replies answer holds the reply, which is what the reload reads.
        assertTrue(servers.running.resources.store["api.example/api/x/posts/1870000000000000001/replies"].toString().contains("Congrats on the launch"))
        // The post in the feed counts it with its four.
        phone.waitFor("5 comments")
    }

    @Test
    fun aFollowedSubredditsThreadIsRepliedToFromThePhone() {
        put("/api/reddit/subreddits", """{"subreddits":[{"id":"s1","name":"sales"}]}""")
        // Reddit's account endpoint answers with a user name and a modhash.
        put("/api/me.json", """{"data":{"name":"sam_sells","modhash":"m1"}}""", "www.reddit.com")
        put("/r/sales/hot.json", """{"data":{"after":null,"children":[{"kind":"t3","data":{"id":"abc1","title":"How do you price renewals?",
            "subreddit":"sales","author":"quota_crusher","selftext":"Asking for my team.","score":12,"num_comments":3,
            "permalink":"/r/sales/comments/abc1/x/","created_utc":1736150000}}]}}""", "www.reddit.com")
        // What Reddit's login page leaves once the person has signed in there.
        CookieManager.getInstance().setCookie("https://www.reddit.com", "reddit_session=signed-in; Path=/")
        // Picks up the cookie just set, as the sign-in web view would.
        RedditCookies.captureFromWebView()
        open("/social?tab=reddit")
        phone.waitFor("How do you price renewals?")
        phone.tap("Reply")
        phone.type("Write a reply", "We tie it to usage.")
        phone.tap("Post reply")
        phone.waitFor("Reply posted")
        // The comment goes straight to Reddit with the post's t3_ full name and the text.
        assertTrue(servers.running.log.any { it.startsWith("POST https://www.reddit.com/api/comment ") && it.contains("t3_abc1") && it.contains("usage") })
    }

    @Test
    fun aRedditSearchListsThePostsItFinds() {
        put("/api/reddit/subreddits", """{"subreddits":[{"id":"s1","name":"sales"}]}""")
        put("/api/me.json", """{"data":{"name":"sam_sells","modhash":"m1"}}""", "www.reddit.com")
        put("/r/sales/search.json", """{"data":{"after":null,"children":[{"kind":"t3","data":{"id":"abc2","title":"Renewal pricing that sticks",
            "subreddit":"sales","author":"quota_crusher","score":4,"num_comments":0,"permalink":"/r/sales/comments/abc2/x/","created_utc":1736150000}}]}}""", "www.reddit.com")
        CookieManager.getInstance().setCookie("https://www.reddit.com", "reddit_session=signed-in; Path=/")
        RedditCookies.captureFromWebView()
        open("/social?tab=reddit")
        phone.type("Search posts...", "renewal")
        phone.step("enter renewal")
        phone.waitFor("Renewal pricing that sticks")
    }

    @Test
    fun redditFiltersUnfollowAndFollowSubreddits() {
        put("/api/reddit/subreddits", """{"subreddits":[{"id":"s1","name":"sales"},{"id":"s2","name":"startups"}]}""")
        put("/api/me.json", """{"data":{"name":"sam_sells","modhash":"m1"}}""", "www.reddit.com")
        put("/subreddits/search.json", """{"data":{"children":[{"kind":"t5","data":{"display_name":"SaaS","title":"SaaS","subscribers":900}}]}}""", "www.reddit.com")
        CookieManager.getInstance().setCookie("https://www.reddit.com", "reddit_session=signed-in; Path=/")
        RedditCookies.captureFromWebView()
        open("/social?tab=reddit")
        phone.waitFor("Search posts...")
        // The filter button beside the search field.
        rule.onNodeWithText("Search posts...").onParent().onChildren().filter(hasClickAction() and hasSetTextAction().not()).onFirst().performClick()
        phone.waitFor("Reddit filters")
        phone.tap("More for r/startups")
        phone.tap("Unfollow")
        // Unfollowing sends a DELETE to the followed-subreddits path.
        within { servers.running.log.any { it.startsWith("DELETE https://api.example/api/reddit/subreddits") } }
        phone.type("Follow a subreddit", "saas")
        rule.onNodeWithText("saas").performImeAction()
        phone.tap("r/SaaS")
        phone.waitFor("Following r/SaaS")
        // Following stores the subreddit through the app's own API.
        within { posted("/api/reddit/subreddits", "saas") }
    }

    @Test
    fun anOwnPostIsDraftedEditedAndDeleted() {
        open("/social?tab=posts")
        phone.type("Write a post", "Renewals start on day one.")
        phone.tap("Save draft")
        phone.waitFor("Draft saved")
        phone.waitFor("Draft · LinkedIn")
        phone.tap("Edit")
        // The field is found by the start of the text it holds.
        phone.type("Renewals start", "Renewals start on day one. Really.")
        phone.tap("Save")
        within { servers.running.resources.store["api.example/api/social/posts"].toString().contains("Renewals start on day one. Really.") }
        phone.tap("Delete")
        phone.waitFor("Post deleted")
        // Deleting drops the post from the store.
        assertFalse(servers.running.resources.store["api.example/api/social/posts"].toString().contains("Renewals start"))
    }

    @Test
    fun theLastOwnPostsDeleteStandsClearOfTheTabBar() {
        // Seven drafts on consecutive days, enough to push the oldest down under the tab bar.
        put("/api/social/posts", """{"posts":[${(1..7).joinToString(",") { """{"id":"op$it","status":"draft","content":"Pilot note $it","created_at":"2026-12-0${it}T10:00:00Z"}""" }}]}""")
        open("/social?tab=posts")
        phone.swipe("Pilot note 6", "up", 1500f)
        phone.waitFor("Pilot note 1")
        // A finger on the list's last Delete (Pilot note 1's), scrolled as far as the list goes.
        rule.onAllNodesWithText("Delete").onLast().performTouchInput { click(center) }
        phone.waitFor("Post deleted")
        // The closing quote makes the check match only that post's content value.
        assertFalse(servers.running.resources.store["api.example/api/social/posts"].toString().contains("Pilot note 1\""))
    }

    @Test
    fun theFeedsLastWhoPostedRowStandsClearOfTheTabBar() {
        // Six feed posts, the sixth a company's, so the who-posted section ends with the company
        // entry.
        put("/api/social/feed", """{"posts":[${(1..6).joinToString(",") { """{"id":"f$it","platform":"linkedin","kind":"${if (it == 6) "company" else "person"}","content":"Pilot note $it",
            "posted_at":"2025-01-0${it}T07:00:00Z","author":{"id":"a$it","name":"${if (it == 6) "Northwind" else "Rep $it"}"}}""" }}],"upcoming":[],"recentPublished":[]}""")
        open("/social")
        phone.swipe("Pilot note 2", "up", 3000f)
        // A finger on the list's last row (Companies' Northwind), scrolled as far as the list goes.
        rule.onAllNodesWithText("Northwind").onLast().performTouchInput { click(center) }
        // Picking that entry filters the feed, which then offers Everyone to go back.
        phone.waitFor("Everyone")
    }

    @Test
    fun theLastRedditPostsReplyStandsClearOfTheTabBar() {
        put("/api/reddit/subreddits", """{"subreddits":[{"id":"s1","name":"sales"}]}""")
        put("/api/me.json", """{"data":{"name":"sam_sells","modhash":"m1"}}""", "www.reddit.com")
        // Nine posts, enough for the last Reply button to sit at the list's end.
        put("/r/sales/hot.json", """{"data":{"after":null,"children":[${(1..9).joinToString(",") { """{"kind":"t3","data":{"id":"r$it","title":"Pilot note $it",
            "subreddit":"sales","author":"quota_crusher","score":1,"num_comments":0,"permalink":"/r/sales/comments/r$it/x/","created_utc":1736150000}}""" }}]}}""", "www.reddit.com")
        CookieManager.getInstance().setCookie("https://www.reddit.com", "reddit_session=signed-in; Path=/")
        RedditCookies.captureFromWebView()
        open("/social?tab=reddit")
        phone.swipe("Pilot note 2", "up", 3000f)
        phone.waitFor("Pilot note 9")
        rule.onAllNodesWithText("Reply").onLast().performTouchInput { click(center) }
        phone.waitFor("Reply on Reddit")
    }

    @Test
    fun theLastSequencesActivateStandsClearOfTheTabBar() {
        (1..9).forEach { servers.running.tables.rows("sequences") += row("id" to "1e000000-0000-4000-8000-00000000003$it", "name" to "Pilot sequence $it",
            "status" to if (it == 1) "paused" else "active", "kind" to "linkedin_engagement", "created_at" to "2026-12-0${it}T10:00:00Z") }
        open("/social?tab=sequences")
        phone.swipe("Pilot sequence", "up", 3000f)
        // A finger on the list's last row's Activate (the oldest, paused), scrolled as far as the list goes.
        rule.onNodeWithText("Activate").performTouchInput { click(center) }
        waitForStandIn { servers.running.tables.rows("sequences").any { it["name"] == JsonPrimitive("Pilot sequence 1") && it["status"] == JsonPrimitive("active") } }
    }

    @Test
    fun aPostWrittenForLinkedInIsPostedNow() {
        // What LinkedIn's sign-in page leaves once the person has signed in there.
        CookieManager.getInstance().setCookie("https://www.linkedin.com", "li_at=AQEDAT-session; Path=/")
        LinkedInCookies.captureFromWebView()
        open("/social?tab=posts")
        phone.type("Write a post...", "Renewals start on day one.")
        phone.tap("Post now")
        phone.waitFor("Posted")
        phone.waitFor("Published · LinkedIn")
        // Posting now stores the post with a LinkedIn activity URN.
        assertTrue(servers.running.resources.store["api.example/api/social/posts"].toString().contains("urn:li:activity:"))
    }

    @Test
    fun aPostGoingOutOnXIsPostedThoughItsTabIsLeftAtOnce() {
        // The computer that runs X's actions answers the tunnel: the tweet is made.
        put("/api/x/tunnel", """{"status":"completed","result":{"ok":true,"data":{"data":{"create_tweet":{"tweet_results":{"result":{"rest_id":"1870000000000000009",
            "core":{"user_results":{"result":{"rest_id":"42","core":{"screen_name":"samrivera"}}}}}}}}}}}""")
        open("/social?tab=posts")
        phone.tap("LinkedIn")
        phone.tap("X")
        phone.type("Write a post...", "Renewals start on day one.")
        phone.tap("Post now")
        // Leaves the tab straight after Post now. The post must still go out.
        phone.tap("Feed")
        // Opened again at once, the tab lists the post as a draft until it has gone, then as posted.
        phone.tap("Posts")
        phone.waitFor("Posted")
        phone.waitFor("Published · X")
        // The posted row's own delete, the tab left at once, goes through too.
        phone.tap("Delete from X too")
        phone.tap("Feed")
        // The delete reports success after its tab is left as well.
        phone.waitFor("Deleted from X")
    }

    @Test
    fun aDraftIsListedInItsAuthorsPostsOnly() {
        open("/social?tab=posts")
        phone.type("Write a post...", "Renewals start on day one.")
        phone.tap("Save draft")
        phone.waitFor("Draft · LinkedIn")
        // Signs the first user out in a blocking call before signing in as another user.
        runBlocking { rule.activity.signOut() }
        signIn("alex@everything.example")
        phone.waitFor("Account menu")
        phone.open("/social?tab=posts")
        // The other user sees none of the first user's drafts.
        phone.waitFor("No posts yet")
    }

    @Test
    fun performanceCountsTheCallersOwnPostsOnly() {
        // The post belongs to the first user and was published an hour before the test runs,
        // inside the report's period.
        put("/api/social/posts", """{"posts":[{"id":"op1","user_id":"0a1b2c3d-0000-4000-8000-000000000001","status":"published","platform":"linkedin",
            "content":"Renewals start on day one.","published_at":"${java.time.Instant.now().minusSeconds(3600)}","author":{"full_name":"Sam Rivera"}}]}""")
        signIn("alex@everything.example")
        phone.waitFor("Account menu")
        phone.open("/social?tab=performance")
        // Alex has no posts of his own: Sam's is in neither the team's share nor Needs attention.
        phone.waitFor("No team posts yet")
        assertFalse(phone.texts().contains("Renewals start on day one."))
    }

    @Test
    fun anEngagementSequenceIsPausedFromTheSocialPage() {
        servers.running.tables.rows("sequences") += row("id" to "1e000000-0000-4000-8000-000000000020", "name" to "Comment on buyers' posts",
            "status" to "active", "kind" to "linkedin_engagement", "created_at" to "2026-12-01T10:00:00Z")
        open("/social?tab=sequences")
        phone.waitFor("Comment on buyers' posts")
        phone.tap("Pause")
        phone.waitFor("Activate")
        waitForStandIn { servers.running.tables.rows("sequences").any { it["id"] == JsonPrimitive("1e000000-0000-4000-8000-000000000020") && it["status"] == JsonPrimitive("paused") } }
    }

    @Test
    fun backFromANewEngagementSequenceLandsOnTheSequencesTab() {
        open("/social")
        phone.tap("Sequences")
        phone.tap("+ Sequence")
        phone.type("Name", "Comment on buyers' posts")
        phone.tap("Create sequence")
        phone.waitFor("Edit sequence")
        // Back from the editor returns to the tab picked before it opened, not to the default
        // feed.
        phone.back()
        // The tab picked before the editor opened, which now lists the new sequence.
        phone.waitFor("Comment on buyers' posts")
    }

    @Test
    fun thePerformanceLinkOpensTheReportWithItsTopPosts() {
        // The report answer: one account, the totals, two points for the chart and one top post.
        put("/api/social/performance", """{"accounts":[{"platform":"linkedin","name":"Sam Rivera"}],"stats":{"total_posts":1,"total_engagement":42},
            "series":[{"impressions":120},{"impressions":300}],"top_posts":[{"id":"7001","platform":"linkedin","source":"internal","kind":"person",
            "content":"Our renewal playbook, one year in.","posted_at":"2025-01-05T09:00:00Z","metrics":{"likes":40,"comments":2},
            "author":{"id":"sam","name":"Sam Rivera"}}]}""")
        open("/social?tab=performance")
        phone.waitFor("Our renewal playbook, one year in.")
        phone.waitFor("Over time")
        // The summary's engagement, from the report's totals.
        within { phone.texts().contains("42") }
    }

    @Test
    fun performanceCountsTheOwnPostsAndAPostIsLinked() {
        // A day before the run, so both posts fall inside the period.
        val day = java.time.Instant.now().minus(java.time.Duration.ofDays(1)).toString()
        put("/api/social/posts", """{"posts":[{"id":"op1","status":"published","platform":"linkedin","content":"Renewals start on day one.",
            "published_at":"$day","linkedin_post_urn":"urn:li:share:1","metrics":{"likes":10,"comments":2,"views":300},"author":{"full_name":"Sam Rivera"}},
            {"id":"op2","status":"published","platform":"linkedin","content":"Pricing myths, busted.","published_at":"$day","author":{"full_name":"Sam Rivera"}}]}""")
        put("/api/social/feed", """{"posts":[{"id":"sp1","platform":"linkedin","source":"internal","kind":"person","content":"Pricing myths, busted.",
            "posted_at":"$day","metrics":{"likes":30,"comments":5},"author":{"name":"Sam Rivera"}}],"upcoming":[],"recentPublished":[]}""")
        open("/social?tab=performance")
        phone.waitFor("Needs attention")
        // Engagement of the two posts: 10 likes and 2 comments.
        within { phone.texts().contains("12") }
        // The post with no metrics offers Link. The sheet then offers the feed post to link it to.
        phone.tap("Link")
        phone.waitFor("Link post")
        phone.tap("Link")
        // Linking stores the feed post's id on the own post. Engagement then grows from 12 to 12 +
        // 30 + 5 = 47.
        within { servers.running.resources.store["api.example/api/social/posts"].toString().contains("\"linked_key\":\"sp1\"") }
        // The linked post's 35 reactions and comments now count.
        within { phone.texts().contains("47") }
    }

    @Test
    fun redditConnectsFromTheLoginPage() {
        put("/api/me.json", """{"data":{"name":"sam_sells","modhash":"m1"}}""", "www.reddit.com")
        open("/social/connect/reddit")
        phone.waitFor("Reddit")
        // What Reddit's login page leaves once the person has signed in there.
        CookieManager.getInstance().setCookie("https://www.reddit.com", "reddit_session=signed-in; Path=/")
        // Finds the sign-in WebView in the activity's view tree and calls its client's
        // onPageFinished, as a finished page load would. The app then reads the cookie just set.
        rule.activityRule.scenario.onActivity { activity ->
            val web = views(activity.window.decorView).filterIsInstance<WebView>().first()
            shadowOf(web).webViewClient.onPageFinished(web, "https://www.reddit.com/")
        }
        phone.waitFor("u/sam_sells")
        phone.waitFor("Connected on this phone")
    }

    @Test
    fun messagingListsChannelsAndSendsInOne() {
        open("/messaging")
        // A search matching no channel says so, not that the team has no conversations.
        phone.tap("Search")
        phone.type("Search conversations...", "genrl")
        // A search that matches nothing names the query, with curly quotes.
        phone.waitFor("No conversations match “genrl”.")
        phone.type("genrl", "gen")
        phone.tap("general")
        phone.waitFor("Pipeline review moves to 3pm.")
        phone.type("Message general", "On my way")
        phone.tap("Send")
        // The sent message is stored in the channel messages table.
        within { servers.running.tables.rows("community_messages").any { it["content"] == JsonPrimitive("On my way") } }
        phone.waitFor("On my way")
    }

    // ---- rules and error paths ----

    @Test
    fun mailReplyCanBeUndoneBeforeItGoes() {
        open("/inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        phone.type("Maya", "Wrong attachment")
        phone.tap("Send reply")
        // Undo comes within the window, before the send.
        phone.tap("Undo")
        // Runs 60 steps of 100 ms main-looper time and 50 ms real time: 6 seconds of the app's
        // delays and 3 of real time, so a send still pending would have gone out.
        repeat(60) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(50) }
        assertFalse(posted("/api/gmail/send"))
        // The typed text is back in the composer.
        phone.waitFor("Wrong attachment")
        // Sent again and the conversation left at once, it still goes when the window ends.
        phone.type("Wrong attachment", "Right attachment")
        phone.tap("Send reply")
        // A second reply inside the first's window doesn't drop the first.
        phone.type("Maya", "And the pricing")
        // A second reply inside the first's window.
        phone.tap("Send reply")
        // Leaves the thread at once. Both sends must still reach the mailbox.
        phone.back()
        within { posted("/api/gmail/send", "Right attachment") && posted("/api/gmail/send", "And the pricing") }
    }

    @Test
    fun linkedInRepliesQueueForTheExtensionWithoutAPhoneSession() {
        // No cookies means no LinkedIn session on the phone, so the reply is queued instead of
        // sent.
        CookieManager.getInstance().removeAllCookies(null)
        open("/inbox")
        phone.tap("Liam Ortiz")
        phone.waitFor("Do you have the deck?")
        phone.type("Liam", "Sending it now")
        phone.tap("Send reply")
        // The queued entry carries the text, the conversation's reference and the peer's profile
        // URN.
        within { posted("/api/linkedin/schedule", "Sending it now", "2-dana-sam", "urn:li:fsd_profile:dana-lee") }
        phone.waitFor("Queued for your browser extension")
    }

    @Test
    fun aFailedFeedLoadOffersRetry() {
        // The error field's text is what the screen shows.
        put("/api/inbox/feed", """{"_status":500,"error":"The inbox is catching up"}""")
        open("/inbox")
        phone.waitFor("The inbox is catching up")
        // The working answer is put before Retry.
        put("/api/inbox/feed", """{"total":1,"conversations":[{"id":"f1","channel":"sms","contact_name":"Lee Park","snippet":"Call me back"}]}""")
        phone.tap("Retry")
        phone.waitFor("Lee Park")
    }

    @Test
    fun anEscapedEntityInASnippetShowsAsWritten() {
        // The snippet is entity-encoded twice. One decode gives "&lt;b&gt;", which must show as
        // written, not be decoded again into a tag.
        put("/api/inbox/feed", """{"total":1,"conversations":[{"id":"f1","channel":"sms","contact_name":"Lee Park","snippet":"Wrap it in &amp;lt;b&amp;gt; tags"}]}""")
        open("/inbox")
        phone.waitFor("Wrap it in &lt;b&gt; tags")
    }

    @Test
    fun aTextSentWhereThereIsNoNumberSaysWhy() {
        // The row has no conversation_ref, so no text conversation with a number stands behind it.
        put("/api/inbox/feed", """{"total":1,"conversations":[{"id":"f1","channel":"sms","contact_name":"Lee Park","snippet":"Call me back"}]}""")
        open("/inbox")
        phone.tap("Lee Park")
        phone.type("Message Lee...", "Call you at five")
        phone.tap("Send reply")
        phone.waitFor("This thread has no phone number to text.")
    }

    @Test
    fun aTextThreadShowsItsMessagesAndKeepsAReply() {
        // A text conversation with a phone number, matched to the feed row through its
        // conversation_ref.
        servers.running.tables.rows("sms_conversations") += row("id" to "sms1", "phone_number" to "+15550100")
        put("/api/inbox/feed", """{"total":2,"conversations":[{"id":"f1","channel":"sms","conversation_ref":"sms1","contact_name":"Lee Park",
            "snippet":"Call me back","messages":[{"id":"s1","content":"Landed, call me after four","sent_at":"2025-01-07T09:00:00Z"}]},
            {"id":"f2","channel":"imessage","conversation_ref":"im1","contact_name":"Ana Ruiz","snippet":"Table for two?",
            "messages":[{"id":"i1","content":"Booked the corner table","sent_at":"2025-01-06T09:00:00Z"}]}]}""")
        open("/inbox")
        phone.tap("Lee Park")
        phone.waitFor("Landed, call me after four")
        phone.type("Message Lee...", "Call you at five")
        phone.tap("Send reply")
        within { posted("/api/sms/send", "+15550100", "Call you at five") }
        phone.back()
        // The feed's row reads the reply, the user's, sent now.
        phone.waitUntil(failure = { "on screen: ${phone.texts()}" }) { phone.texts().let { t -> t.indexOf("You: Call you at five") == t.indexOf("Lee Park") + 2 && t[t.indexOf("Lee Park") + 1] == "now" } }
        phone.tap("Lee Park")
        phone.waitFor("Call you at five")
        // An iMessage thread shows its messages too, and keeps a reply.
        phone.back()
        phone.tap("Ana Ruiz")
        phone.waitFor("Booked the corner table")
        phone.type("Message Ana...", "Yes, at eight")
        phone.tap("Send reply")
        within { posted("/api/imessage/send", "Yes, at eight") }
        phone.back()
        phone.tap("Ana Ruiz")
        phone.waitFor("Yes, at eight")
        // Reloaded, the feed lists the conversation last answered first.
        phone.back()
        phone.tap("iMessage/SMS")
        // After the iMessage reply, that conversation's row comes before the text one.
        phone.waitUntil(failure = { "on screen: ${phone.texts()}" }) { phone.texts().let { t -> t.indexOf("Ana Ruiz") in 0 until t.indexOf("Lee Park") } }
    }

    @Test
    fun aWebsiteChatShowsItsMessagesAndKeepsAReply() {
        // Four channels with their own composers: website chat, WhatsApp, Slack and iMessage.
        put("/api/inbox/feed", """{"total":4,"conversations":[{"id":"f1","channel":"chat","conversation_ref":"wc1","contact_name":"Nora Vale",
            "snippet":"Is there a free trial?","messages":[{"id":"w1","content":"Is there a free trial?","sent_at":"2025-01-07T09:00:00Z"}]},
            {"id":"f2","channel":"whatsapp","conversation_ref":"wa1","contact_name":"Ivo Brandt","snippet":"Send the terms?","messages":[]},
            {"id":"f3","channel":"slack","conversation_ref":"sl1","contact_name":"Tess Moro","snippet":"Terms please","messages":[]},
            {"id":"f4","channel":"imessage","conversation_ref":"im1","contact_name":"Lena Ruiz","snippet":"Terms?","messages":[]}]}""")
        open("/inbox")
        phone.tap("Nora Vale")
        phone.waitFor("Is there a free trial?")
        phone.type("Reply (also posts to Slack)...", "Yes, fourteen days")
        phone.tap("Send reply")
        within { posted("/api/website-chat/conversations/wc1/messages", "Yes, fourteen days") }
        phone.waitFor("Yes, fourteen days")
        phone.back()
        phone.tap("Nora Vale")
        phone.waitFor("Yes, fourteen days")
        // A file sent with a line takes the line out of the composer too, and is in the chat when it is opened again.
        val terms = File.createTempFile("terms", ".txt").apply { writeText("Trial terms"); deleteOnExit() }
        phone.tap("Attach")
        phone.tap("Choose File")
        phone.pick(terms)
        phone.type("Reply (also posts to Slack)...", "The trial terms")
        phone.tap("Send reply")
        within { posted("/api/website-chat/conversations/wc1/messages", "The trial terms") }
        // The placeholder showing again means the line left the composer along with the file.
        phone.waitFor("Reply (also posts to Slack)...")
        // Delivered (its bubble shown, the cached thread dropped) before the chat is left.
        phone.waitFor("The trial terms")
        phone.back()
        // The feed's row reads it.
        phone.waitFor("You: The trial terms")
        phone.tap("Nora Vale")
        phone.waitFor(terms.name)
        // A file sent on WhatsApp, Slack or iMessage is in its conversation when it is opened again, and its row reads it.
        // Slack's is sent without a line, as is iMessage's second (its files uploaded before it is sent).
        val uploads = { servers.running.log.count { it.startsWith("POST https://api.example/api/messages/attachments ") } }
        // Four sends, the last two to one conversation. "[Attachment]" marks a send with no line,
        // and it is also what the row is expected to read.
        for ((name, line) in listOf("Ivo Brandt" to "Terms for Ivo Brandt", "Tess Moro" to "[Attachment]", "Lena Ruiz" to "Terms for Lena Ruiz", "Lena Ruiz" to "[Attachment]")) {
            val file = File.createTempFile(name.substringBefore(' '), ".txt").apply { writeText("Terms"); deleteOnExit() }
            phone.back()
            phone.tap(name)
            phone.tap("Attach")
            phone.tap("Choose File")
            val before = uploads()
            phone.pick(file)
            if (line != "[Attachment]") phone.type("Message ${name.substringBefore(' ')}...", line)
            // iMessage sends its files by their uploads' paths: Send waits for the upload, as a person sees it finish.
            if (name == "Lena Ruiz") { within { uploads() > before }; phone.sleep(1.0) }
            phone.tap("Send reply")
            phone.waitFor(line)
            phone.back()
            phone.waitFor("You: $line")
            phone.tap(name)
            phone.waitFor(file.name)
        }
        phone.back()
        // The feed loaded again reads the files sent alone as it did on sending.
        phone.open("/brief")
        phone.open("/inbox")
        // Two rows read "[Attachment]": the Slack send and the second iMessage send.
        phone.waitUntil(failure = { "on screen: ${phone.texts()}" }) { phone.texts().count { it == "You: [Attachment]" } == 2 }
        phone.tap("Nora Vale")
        // Sent with a large file and the conversation left at once, it still goes.
        phone.tap("Attach")
        phone.tap("Choose File")
        // About 7 MB: "Clause\n" is 7 characters, repeated a million times.
        phone.pick(File.createTempFile("contract", ".txt").apply { writeText("Clause\n".repeat(1_000_000)); deleteOnExit() })
        phone.type("Reply (also posts to Slack)...", "Signed terms")
        phone.tap("Send reply")
        // Leaves at once. The reply must still be posted.
        phone.back()
        within { posted("/api/website-chat/conversations/wc1/messages", "Signed terms") }
    }

    @Test
    fun aThreadThatFailedToLoadLoadsOnRetry() {
        val key = "api.example/api/gmail/threads/18000000-0000-4000-8000-000000000002"
        // Keeps the stored thread before the failing answer overwrites it, so it can be put back
        // for the retry.
        val thread = servers.running.resources.store.getValue(key)
        put("/api/gmail/threads/18000000-0000-4000-8000-000000000002", """{"_status":500,"error":"The mailbox is catching up"}""")
        open("/inbox")
        phone.tap("Priya Raman")
        phone.waitFor("The mailbox is catching up")
        servers.running.resources.store[key] = thread
        phone.tap("Retry")
        phone.waitFor("Reply to Priya...")
    }

    @Test
    fun aPersonsConversationsThatFailedToLoadLoadOnRetry() {
        put("/api/inbox/entity-conversations", """{"_status":500,"error":"The inbox is catching up"}""")
        open("/inbox/conversations?contact_id=p9&name=Dana%20Lee")
        phone.waitFor("The inbox is catching up")
        put("/api/inbox/entity-conversations",
            """{"conversations":[{"id":"ec1","channel":"linkedin","contact_id":"p9","contact_name":"Dana Lee","snippet":"Saw your post on pricing"}]}""")
        phone.tap("Retry")
        phone.waitFor("Saw your post on pricing")
    }

    @Test
    fun unreadChannelsComeFirstAndOpeningOneMarksItRead() {
        // A second channel with no messages.
        servers.running.tables.rows("community_channels") += Json.parseToJsonElement(
            """{"id":"c2","name":"wins","scope":"internal","is_dm":false}""").jsonObject
        open("/messaging")
        phone.waitFor("UNREAD")
        // general has a message after Sam last read it; wins has none.
        val shown = phone.texts()
        // general sits between the UNREAD and CHANNELS headers.
        assertTrue(shown.indexOf("general") in (shown.indexOf("UNREAD") + 1) until shown.indexOf("CHANNELS"))
        // The new channel is listed after the CHANNELS header.
        assertTrue(shown.indexOf("wins") > shown.indexOf("CHANNELS"))
        phone.tap("general")
        within {
            servers.running.tables.rows("community_channel_members").any {
                // The member row's last-read time changes from the seeded one.
                it["channel_id"] == JsonPrimitive("1a000000-0000-4000-8000-000000000001") && it["last_read_at"] != JsonPrimitive("2025-01-06T09:00:00Z")
            }
        }
    }

    @Test
    fun aRedditSessionThatNoLongerSignsInShowsAsSignedOut() {
        // The account answer has no name, so the session shows as signed out.
        put("/api/me.json", """{"data":{}}""", "www.reddit.com")
        CookieManager.getInstance().setCookie("https://www.reddit.com", "reddit_session=stale; Path=/")
        open("/social/connect/reddit")
        rule.activityRule.scenario.onActivity { activity ->
            val web = views(activity.window.decorView).filterIsInstance<WebView>().first()
            shadowOf(web).webViewClient.onPageFinished(web, "https://www.reddit.com/")
        }
        phone.waitFor("Signed out on Reddit. Sign in again.")
        phone.waitFor("Sign in again")
    }

    /**
     * Finds a thread by id in the stored thread list. The !! throws if the list is missing, and
     * first throws if no thread matches, either way failing the test.
     */
    private fun mailThread(id: String) = (servers.running.resources.store["api.example/api/gmail/threads"]!!.jsonObject["threads"] as JsonArray)
        .first { it.jsonObject["id"] == JsonPrimitive(id) }

    /**
     * Flattens a view tree depth first, each view before its children, so a WebView anywhere in
     * the window can be found.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
