/*
 * These tests drive the app's screens through `phone` actions and then check the outcome in two
 * places: the server's state (`servers.running` auth codes and users, `tables` rows,
 * `resources.store`) and the app's own singletons (`Auth.session`, `CallEngine`,
 * `NotificationsStore`, `Push.token`, `Voice.registered`). Some tests set up data first by editing
 * server rows or stored responses before signing in. Each step waits for visible text, a polled
 * condition (`waitUntil`) or a server-side condition (`waitForStandIn`). This is what keeps UI
 * actions and the checks that follow them in order.
 */
package company.thetool.everything

import android.app.Notification
import android.app.NotificationManager
import com.twilio.voice.Voice
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import company.thetool.everything.auth.Auth
import company.thetool.everything.features.calls.CallEngine
import company.thetool.everything.nav.NotificationsStore
import company.thetool.everything.push.Push
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start: signing up, in and out (and deleting the account) through MainActivity's sign-in screen and the
 *  shell; links into the shell, its notifications, and pushes handed to the app's messaging service. */
class StartTest : AppTest() {
    /**
     * The `user_id` matched in `user_spaces` rows by `spaces()` and by the drawer-swipe test.
     * Exactly one row must carry it, because `spaces()` uses `single`, which throws on zero or
     * several matches.
     */
    private val sam = "0a1b2c3d-0000-4000-8000-000000000001"

    @Test
    fun signUpWithTheEmailedCode() {
        phone.type("Email", "new.user@example.org")
        phone.type("Password", "a-new-password")
        phone.tap("Create account")
        phone.waitFor("Check your email")
        // The code is read from the server's issued codes, keyed by email. `getValue` throws if
        // none was issued, so the test fails here when Create account never reached the server.
        phone.type("Code", servers.running.auth.codes.getValue("new.user@example.org"))
        phone.tap("Verify code")
        phone.waitFor("Account menu")
        assertEquals("new.user@example.org", Auth.session.value?.email)
    }

    @Test
    fun signUpWithAnEmptyEmailIsRefused() {
        phone.type("Password", "a-new-password")
        phone.tap("Create account")
        phone.waitFor("To signup, please provide your email")
        // The refusal comes before any account exists: no Code field appears and no user with an
        // empty email was stored.
        assertTrue(phone.texts().none { it == "Code" })
        assertTrue(servers.running.auth.users.values.none { it.email.isEmpty() })
    }

    @Test
    fun aMistypedAddressIsCorrectedAfterCreateAccount() {
        phone.type("Email", "ines.varga@exmaple.org")
        phone.type("Password", "a-new-password")
        phone.tap("Create account")
        phone.waitFor("Check your email")
        phone.type("Email", "ines.varga@example.org")
        // Editing the email takes the screen back off the "Check your email" prompt. The code read
        // below is the one issued to the corrected address, not the mistyped one.
        assertTrue(phone.texts().none { it.startsWith("Check your email") })
        phone.tap("Create account")
        phone.waitFor("Check your email")
        phone.type("Code", servers.running.auth.codes.getValue("ines.varga@example.org"))
        phone.tap("Verify code")
        phone.waitFor("Account menu")
        assertEquals("ines.varga@example.org", Auth.session.value?.email)
    }

    @Test
    fun aKeyPressedInAnotherFieldActsThere() {
        phone.type("Email", "sam@everything.examples")
        phone.type("Password", "everything-demo")
        phone.press("Email", "Backspace")
        phone.tap("Sign in")
        phone.waitFor("Account menu")
    }

    @Test
    fun aRouteOpenedWhileSignedOutShowsAfterSignIn() {
        // The route is opened before any session exists. Seeing the deal's record after sign-in
        // shows the requested route is kept through signing in.
        phone.open("/deals")
        signIn()
        phone.waitFor("Northwind annual renewal")
    }

    @Test
    fun signInShowsTheShellWithItsTabBar() {
        signIn()
        phone.waitFor("Account menu")
        val texts = phone.texts()
        // Passing the whole list as the message means a failure prints everything that was on
        // screen.
        assertTrue(texts.toString(), texts.containsAll(listOf("Brief", "Inbox", "Meetings", "Search", "Menu")))
    }

    @Test
    fun aWrongPasswordShowsItsError() {
        signIn(password = "not-the-password")
        phone.waitFor("Invalid login credentials")
        // A refused sign-in leaves no session behind.
        assertNull(Auth.session.value)
    }

    @Test
    fun signOutFromTheAccountMenu() {
        signIn()
        phone.tap("Account menu")
        phone.tap("Sign out")
        phone.waitFor("Create account")
        assertNull(Auth.session.value)
    }

    @Test
    fun anErrorToastLeavesOnItsOwnAndTheAccountMenuThenOpens() {
        open("/companies")
        phone.tap("New company")
        // Tapping Create with the name left empty is what raises the validation toast.
        phone.tap("Create")
        phone.waitFor("Company name is required")
        phone.back()
        // The person reads the toast (over the page bar) for its four seconds; the phone's clock runs on meanwhile.
        Thread.sleep(4_200)
        phone.tap("Account menu")
        phone.waitFor("Sign out")
        // By now the toast's four seconds have passed, so the menu opened with its text gone.
        assertTrue(phone.texts().none { it == "Company name is required" })
    }

    @Test
    fun aPushedMessageShowsItsNotification() {
        signIn()
        phone.waitFor("Account menu")
        phone.push(mapOf("title" to "Maya Chen", "body" to "Can we move the renewal call?", "url" to "/deals"))
        // Reads what was actually posted to the system NotificationManager; `!!` asserts the
        // service exists. The list must hold exactly this one title and body pair. The push's
        // "url" is not checked here.
        val shown = rule.activity.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { it.notification.extras }
        assertEquals(listOf("Maya Chen" to "Can we move the renewal call?"),
            shown.map { it.getCharSequence(Notification.EXTRA_TITLE).toString() to it.getCharSequence(Notification.EXTRA_TEXT).toString() })
    }

    @Test
    fun aPushedCallInviteRings() {
        signIn()
        phone.waitFor("Account menu")
        phone.push(mapOf("callSid" to "CA100", "from" to "+15550100", "contactName" to "Maya Chen"))
        // A push carrying `callSid` is treated as a call invite, so the engine moves to Ringing
        // with the contact name as its party.
        phone.waitUntil { CallEngine.state.value.status == CallEngine.Status.Ringing }
        assertEquals("Maya Chen", CallEngine.state.value.party?.name)
        CallEngine.decline()
        // Declining must bring the engine back to Idle, which this wait confirms.
        phone.waitUntil { CallEngine.state.value.status == CallEngine.Status.Idle }
    }

    @Test
    fun anAppHiddenFromItsSpaceStaysHiddenUntilShownAgain() {
        signIn()
        // Returns the routes in the first space's hidden list for `sam`. The read holds the
        // `tables` lock so it does not interleave with writes made under the same lock.
        fun hidden() = synchronized(servers.running.tables) {
            spaces(sam)["spaces"]!!.jsonArray[0].jsonObject["hidden"]!!.jsonArray.map { it.jsonPrimitive.content }
        }
        phone.tap("Menu")
        phone.longPress("Frameworks")
        phone.tap("Hide")
        // Hiding Frameworks stores its route "/frameworks" on the server.
        phone.waitUntil { hidden() == listOf("/frameworks") }
        phone.back()
        phone.tap("Menu")
        phone.waitFor("Products")
        assertTrue(phone.texts().none { it == "Frameworks" })
        // The way back to a hidden app is the "Show hidden app" entry in another app's long-press
        // menu.
        phone.longPress("Products")
        phone.tap("Show hidden app")
        phone.tap("Frameworks")
        phone.waitUntil { hidden().isEmpty() }
        phone.back()
        phone.tap("Menu")
        phone.waitFor("Frameworks")
    }

    @Test
    fun aSpaceIsRenamedAndItsTabsRemovedAndPinned() {
        signIn()
        fun space() = synchronized(servers.running.tables) {
            spaces(sam)["spaces"]!!.jsonArray[0].jsonObject
        }
        // Maps the first space's tabs to their URLs. The lock is taken inside `space()`.
        fun tabs() = space()["tabs"]!!.jsonArray.map { it.jsonObject["url"]!!.jsonPrimitive.content }
        phone.tap("Menu")
        phone.tap("Main")
        phone.tap("Rename space")
        phone.type("Main", "Selling")
        phone.tap("Save")
        phone.waitUntil { space()["name"]?.jsonPrimitive?.content == "Selling" }
        phone.longPress("Renewals board")
        phone.tap("Remove from space")
        // Removing the only pinned tab empties the list. Pinning from the renamed space's menu
        // then adds "/home" as the single tab.
        phone.waitUntil { tabs().isEmpty() }
        phone.tap("Selling")
        phone.tap("Pin this page")
        phone.waitUntil { tabs() == listOf("/home") }
    }

    @Test
    fun renamingASpaceStartsAfterItsName() {
        signIn()
        phone.tap("Menu")
        phone.tap("Main")
        phone.tap("Rename space")
        // The field opens with its caret after the name: Backspace takes the last letter, and what is typed follows.
        phone.press("Main", "Backspace")
        // After Backspace the field holds "Mai", and typing "ze" gives "Maize". If the caret
        // opened at the start, Backspace would delete nothing and "ze" would land before the name.
        rule.onNode(hasSetTextAction() and hasText("Mai")).performTextInput("ze")
        phone.tap("Save")
        phone.waitFor("Maize")
    }

    @Test
    fun aSwipeAcrossTheDrawerStepsToTheNextSpace() {
        val rows = servers.running.tables.rows("user_spaces")
        // `indexOfFirst` gives -1 when no row matches, and `rows[i]` then throws, so a missing
        // seed row fails the test at once.
        val i = rows.indexOfFirst { it["user_id"]?.jsonPrimitive?.content == sam }
        val pipeline = Json.parseToJsonElement("""{"id":"pipeline","name":"Pipeline","icon":"home","order":[],"hidden":[],"tabs":[],"apps":[]}""")
        // Appends a second space, "Pipeline", to sam's row before sign-in so the app loads two
        // spaces. The row is replaced with a new JsonObject built from the old entries plus the
        // longer "spaces" array.
        rows[i] = JsonObject(rows[i] + ("spaces" to JsonArray(rows[i]["spaces"]!!.jsonArray + pipeline)))
        signIn()
        phone.tap("Menu")
        // The left edge, in root coordinates, of the first node showing that text.
        fun left(name: String) = rule.onAllNodes(hasText(name)).onFirst().fetchSemanticsNode().boundsInRoot.left
        val before = left("Main")
        // A 150-pixel leftward swipe on the current space's name is enough to step to the next
        // one.
        phone.swipe("Main", "left", 150f)
        phone.waitUntil { "Pipeline" in phone.texts() }
        // The drawer springs back in place under the next space's name.
        phone.waitUntil { left("Pipeline") == before }
    }

    @Test
    fun anImmersiveScreenHidesTheTabBarUntilItIsLeft() {
        signIn()
        phone.waitFor("Meetings")
        phone.open("/agent")
        // The tab bar being gone is detected by its "Meetings" label leaving the screen; going
        // back brings it back.
        phone.waitGone("Meetings")
        phone.back()
        phone.waitFor("Meetings")
    }

    @Test
    fun aSearchRowOfALaterSectionOpensItsOwnRecord() {
        signIn()
        /** Searches [query] and opens [row], under [tab] when one is given. */
        fun searchAndOpen(query: String, row: String, tab: String? = null) {
            phone.tap("Search")
            phone.type("Search", query)
            rule.mainClock.advanceTimeBy(300) // the search waits for typing to pause
            tab?.let { phone.tap(it) }
            phone.tap(row)
        }
        searchAndOpen("Northwind", "Northwind annual renewal")
        // "MEDDPICC" appears on the opened deal's page, confirming the search row led to the
        // record.
        phone.waitFor("MEDDPICC")
        // A ticket is found by its subject.
        searchAndOpen("wrong amount", "Invoice shows the wrong amount")
        phone.waitFor("The January invoice bills 45 seats; we have 40.")
        // A doc page and a mail thread are found by their title and subject, under their tabs.
        searchAndOpen("playbook", "Sales playbook", "Docs")
        phone.waitFor("Discovery, demo, proposal.")
        phone.back()
        // An invoice is found by its title, and a LinkedIn conversation by its person's name, under their tabs.
        searchAndOpen("invoice 1001", "Invoice 1001", "Finance")
        phone.waitFor("Seats")
        phone.back()
        searchAndOpen("renewal terms", "Renewal terms for 2025", "Emails")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        phone.back()
        phone.tap("Brief") // off the inbox, whose own field is also "Search"
        // 55 newer SMS conversations put Liam's past the feed's first 50; it opens all the same.
        val feed = servers.running.resources.store["api.example/api/inbox/feed"]!!.jsonObject
        // 55 SMS rows whose timestamps differ only in the minute, formatted to two digits (7
        // becomes "07"). They are placed ahead of the existing conversations, so Liam's thread
        // falls past the first 50.
        val newer = (1..55).map { row("id" to "sms-$it", "channel" to "sms", "contact_name" to "Texter $it", "last_message_at" to "2026-01-01T00:%02d:00Z".format(it)) }
        // Writes the feed back with the newer rows first and the original conversations after
        // them.
        servers.running.resources.store["api.example/api/inbox/feed"] = JsonObject(feed + ("conversations" to JsonArray(newer + feed["conversations"]!!.jsonArray)))
        searchAndOpen("liam", "Liam Ortiz", "Conversations")
        phone.waitFor("Saw your talk on renewals. Do you have the deck?")
    }

    @Test
    fun theSuggestionsMoreRowShowsTheRestAndOneOpens() {
        signIn()
        phone.tap("Search")
        phone.waitFor("Suggested")
        phone.tap("more...")
        phone.tap("Bluefin pilot")
        phone.waitFor("MEDDPICC")
    }

    @Test
    fun anotherUsersRecentVisitsStayOutOfSearch() {
        signIn()
        phone.tap("Search")
        phone.type("Search", "Maya")
        rule.mainClock.advanceTimeBy(300) // the search waits for typing to pause
        // Opening Maya's contact records a recent visit for sam. The steps from
        // `signUpWithTheEmailedCode` then sign in a fresh user, whose search page shows
        // suggestions but no "Recent" heading.
        phone.tap("VP Operations · Northwind Trading")
        phone.waitFor("VP Operations at Northwind Trading")
        phone.tap("Account menu")
        phone.tap("Sign out")
        signUpWithTheEmailedCode()
        phone.tap("Search")
        phone.waitFor("Copy my booking link")
        assertTrue(phone.texts().none { it == "Recent" })
    }

    @Test
    fun aWaitingThreadMarkedHandledStaysOffTheBrief() {
        signIn()
        // A 700-pixel upward swipe scrolls the brief to its PUSH FORWARD section.
        phone.swipe("PUSH FORWARD", "up", 700f)
        // A left swipe marks the thread handled. The toast is waited on both to appear and to go
        // before signing out.
        phone.swipe("Looking forward to Thursday.", "left")
        phone.waitFor("Dismissed until they write again")
        phone.waitGone("Dismissed until they write again")
        phone.tap("Account menu")
        phone.tap("Sign out")
        signIn()
        phone.swipe("PUSH FORWARD", "up", 700f)
        phone.waitFor("Can you send the updated pricing?")
        // After a fresh sign-in another waiting thread still shows but the handled one does not,
        // so the dismissal was stored rather than held only on screen.
        assertTrue(phone.texts().none { it == "Looking forward to Thursday." })
    }

    private fun spaces(user: String) = servers.running.tables.rows("user_spaces").single { it["user_id"]?.jsonPrimitive?.content == user }

    /**
     * Leaves the current page, signs out and back in with the given account, then opens Menu.
     * Callers read the drawer right after this.
     */
    private fun signOutAndIn(email: String, password: String) {
        phone.back()
        phone.tap("Account menu")
        phone.tap("Sign out")
        signIn(email, password)
        phone.tap("Menu")
    }

    @Test
    fun aNewUsersSpaceEditsAreTheirOwnAndKeptWhileSamKeepsHis() {
        phone.type("Email", "rookie@example.org")
        phone.type("Password", "a-new-password")
        phone.tap("Create account")
        phone.type("Code", servers.running.auth.codes.getValue("rookie@example.org"))
        phone.tap("Verify code")
        phone.tap("Menu")
        phone.tap("Main")
        phone.tap("Rename space")
        phone.type("Main", "Rookie desk")
        phone.tap("Save")
        phone.tap("Rookie desk")
        phone.tap("Pin this page")
        phone.longPress("Products")
        phone.tap("Hide")
        val rookie = servers.running.auth.users.getValue("rookie@example.org").id
        // Waits until the rookie's first space holds one hidden app and one tab, that is, Products
        // hidden and the page pinned, before switching accounts.
        waitForStandIn { spaces(rookie)["spaces"]!!.jsonArray[0].jsonObject.let { it["hidden"]!!.jsonArray.size == 1 && it["tabs"]!!.jsonArray.size == 1 } }
        signOutAndIn("rookie@example.org", "a-new-password")
        phone.waitFor("Rookie desk")
        // The rookie sees neither the app they hid nor sam's "Renewals board" tab.
        assertTrue(phone.texts().none { it == "Products" || it == "Renewals board" })
        signOutAndIn("sam@everything.example", "everything-demo")
        phone.waitFor("Renewals board")
        val texts = phone.texts()
        // Sam's space keeps its name and Products and shows nothing of the rookie's rename.
        assertTrue(texts.toString(), "Main" in texts && "Products" in texts && "Rookie desk" !in texts)
    }

    @Test
    fun theBrandColourIsPickedAndKept() {
        open("/settings?tab=workspace")
        // The picker's hex field shows the saved colour (the default, #A6BFD0).
        phone.type("a6bfd0", "3366cc")
        phone.tap("Save color")
        waitForStandIn { servers.running.tables.rows("workspaces").any { it["brand_color"]?.jsonPrimitive?.content == "#3366CC" } }
        phone.open("/settings?tab=workspace")
        phone.waitFor("3366cc")
    }

    @Test
    fun aNewPushTokenRegistersForIncomingCalls() {
        // Sets the token endpoint's response, with `push` true, before sign-in so the app fetches
        // it then.
        put("/api/twilio/token", """{"token":"twilio-access","identity":"sam","push":true}""")
        signIn()
        phone.waitFor("Account menu")
        phone.newToken("device-token-1")
        // The new token is stored at once, while registering it for calls happens later, hence the
        // wait below.
        assertEquals("device-token-1", Push.token.value)
        phone.waitUntil { synchronized(Voice.registered) { "device-token-1" in Voice.registered } }
    }

    @Test
    fun deleteAccountFromSettingsRemovesTheUser() {
        val email = "leaving@example.org"
        phone.type("Email", email)
        phone.type("Password", "a-new-password")
        phone.tap("Create account")
        phone.waitFor("Check your email")
        phone.type("Code", servers.running.auth.codes.getValue(email))
        phone.tap("Verify code")
        phone.waitFor("Account menu")
        phone.tap("Account menu")
        phone.tap("Settings")
        // Filtering the settings by "delete" hides unrelated rows such as "Website tracking",
        // which confirms the filter took effect.
        phone.type("Search settings...", "delete")
        phone.waitGone("Website tracking")
        phone.tap("Delete account")
        phone.waitFor("Save profile")
        phone.tap("Delete account")
        // The confirmation field is found by the email shown in it and must be given the same
        // address.
        phone.type(email, email)
        phone.tap("Delete my account")
        phone.waitFor("Create account")
        assertTrue(servers.running.auth.users.values.none { it.email == email })
        // A JsonPrimitive string's `toString` keeps its quotes, hence the quoted comparison.
        assertTrue(servers.running.tables.rows("profiles").none { it["email"]?.toString() == "\"$email\"" })
        signIn(email, "a-new-password")
        // The deleted account's credentials are refused afterwards.
        phone.waitFor("Invalid login credentials")
    }

    @Test
    fun aNewUserSeesNoneOfAnotherUsersNotifications() {
        phone.type("Email", "rep.one@example.org")
        phone.type("Password", "a-new-password")
        phone.tap("Create account")
        phone.waitFor("Check your email")
        phone.type("Code", servers.running.auth.codes.getValue("rep.one@example.org"))
        phone.tap("Verify code")
        phone.tap("Account menu")
        phone.tap("Notifications")
        phone.waitFor("No notifications yet")
        // The new user's unread count is zero, not carried over from another account.
        assertEquals(0, NotificationsStore.unread.value)
    }

    @Test
    fun aNotificationOpenedStaysRead() {
        signIn()
        phone.tap("Account menu")
        phone.tap("Notifications")
        phone.tap("Your pipeline review is ready")
        phone.waitFor("Northwind annual renewal")
        val stored = (servers.running.resources.store.getValue("api.example/api/notifications") as JsonArray).map { it.jsonObject }
        // A non-null `read_at` means read. After opening, the first stored notification stays
        // unread and the second is marked read.
        assertEquals(listOf(false, true), stored.map { it["read_at"] !is JsonNull })
        // Reopened: the list comes from the stand-in again.
        runBlocking { NotificationsStore.refresh() }
        // Only the notification not opened is still unread, and the count agrees.
        assertEquals(listOf("3a000000-0000-4000-8000-000000000001"), NotificationsStore.items.value.filter { it.isUnread }.map { it.id })
        assertEquals(1, NotificationsStore.unread.value)
    }

    @Test
    fun aLinkIntoTheShowingTabAppliesItsQuery() {
        signIn()
        phone.tap("Meetings")
        phone.waitFor("Pick a month")
        // The link targets the tab already showing. Its `?new` query still takes effect and opens
        // the scheduling form.
        phone.open("/calendar?new")
        phone.waitFor("Schedule meeting")
    }

    @Test
    fun aDismissedNotificationStaysGone() {
        signIn()
        phone.tap("Account menu")
        phone.tap("Notifications")
        // A full swipe runs the row's Dismiss action.
        phone.swipe("Alex Kim mentioned you", "left")
        val kept = listOf("3a000000-0000-4000-8000-000000000002")
        // Waits until the server's stored list holds only the kept id, so the dismissal has been
        // written there.
        waitForStandIn {
            (servers.running.resources.store.getValue("api.example/api/notifications") as JsonArray)
                .map { it.jsonObject["id"]?.jsonPrimitive?.content } == kept
        }
        runBlocking { NotificationsStore.refresh() }
        // After a refresh the app's list matches the server's, with the dismissed row absent.
        assertEquals(kept, NotificationsStore.items.value.map { it.id })
    }
}
