/*
 * Drives the calls feature end to end under Robolectric and Compose: each test seeds a fake
 * backend's tables and resource store, opens a route or signs in, acts through the phone driver,
 * and then checks both the screen and what the backend stored or logged. Before each test the
 * seeded call logs, numbers and voice token are removed, so every test states exactly the calling
 * setup it needs. After each test the call engine, recording player and queue runner are torn down
 * in a fixed order, because they are reached through their type names and their state would
 * otherwise carry into the next test. Work that crosses the network is awaited in real time with
 * `within`, while main-looper work is flushed with Robolectric's looper shadow. Incoming calls are
 * simulated by handing push payloads straight to `CallEngine.handlePush` and reading the posted
 * notifications through the notification manager's shadow.
 */
package company.thetool.everything

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.telecom.TelecomManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.app.NotificationCompat
import com.twilio.voice.Voice
import company.thetool.everything.features.calls.CallActivity
import company.thetool.everything.features.calls.CallBlitz
import company.thetool.everything.features.calls.CallEngine
import company.thetool.everything.features.calls.CallEngine.Status
import company.thetool.everything.features.calls.CallNotifications
import company.thetool.everything.features.calls.CallTelecom
import company.thetool.everything.features.calls.PhoneFormat
import company.thetool.everything.features.calls.RecordingPlayer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Before
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Calls: the history with its recordings, caller ID and numbers, the call queue, and calls out and in. */
class CallsTest : AppTest() {

    /**
     * A getter rather than a stored value, so every access reads the application Robolectric has
     * set up for the test that is running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The `!!` makes a missing notification service fail the test at once instead of surfacing
     * later as a null.
     */
    private val manager get() = context.getSystemService(NotificationManager::class.java)!!
    /**
     * The shadow exposes every posted notification, which `ringing()` filters by channel.
     */
    private val notifications get() = shadowOf(manager)
    /**
     * The Telecom shadow lets the sign-in test list the phone accounts the app registered.
     */
    private val telecom get() = shadowOf(context.getSystemService(TelecomManager::class.java))

    /** These tests start from no calls, no numbers and no voice token; the launcher's seed has them. */
    @Before
    fun clearSeed() {
        // Rows are cleared in place and store keys removed, so a GET for numbers or the token
        // finds nothing; the test for where placing a call stops depends on this empty start.
        servers.running.tables.rows("call_logs").clear()
        servers.running.resources.store.remove("api.example/api/twilio/numbers")
        servers.running.resources.store.remove("api.example/api/twilio/token")
    }

    @After
    fun endCalls() {
        // Hang up first, then idle the main looper, so tasks posted by the hang-up run before the
        // engine is closed rather than leaking into the next test.
        CallEngine.hangUp()
        shadowOf(Looper.getMainLooper()).idle()
        // These objects are called on their type names, so their state lives for the whole process
        // and has to be reset after every test.
        CallEngine.close()
        RecordingPlayer.stop()
        CallBlitz.reset()
    }

    /**
     * `jsonObject` throws if the text parses to something other than an object, so a malformed
     * seed fails loudly.
     */
    private fun obj(json: String) = Json.parseToJsonElement(json).jsonObject

    /**
     * `extra` is spliced in just before the closing brace, so it must begin with a comma; for
     * example `,"recording_sid":"RE1"` adds that field to the row, and the empty default leaves
     * the row unchanged.
     */
    private fun seedCall(extra: String = "") {
        servers.running.tables.rows("call_logs") += obj(
            """{"id":"c1","direction":"outbound","to_number":"+14155550123","contact_name":"Dana Lee","contact_id":"p1",
               "duration":75,"created_at":"2026-12-01T10:00:00Z"$extra}""",
        )
    }

    /** A number to call from and a voice token: what the backend needs to place a call. */
    private fun seedCalling() {
        // The single number is marked default, so a placed call is expected to log it as its
        // `from_number`.
        put("/api/twilio/numbers", """[{"id":"n1","phone_number":"+14155550100","is_default":true}]""")
        put("/api/twilio/token", """{"token":"voice-jwt","identity":"sam","push":true}""")
    }

    /** Waits in real time (the app waits on the network) until [done]. */
    private fun within(seconds: Int = 15, done: () -> Boolean) = phone.waitUntil(seconds * 1000L) { done() }

    /**
     * Reads the current snapshot each time it is called, so inside a `within` loop every poll sees
     * the latest status.
     */
    private fun status() = CallEngine.state.value.status

    // ---- /calls ----

    @Test
    fun theHistoryListsCallsWithTheirRecordings() {
        // Only the first row carries a recording; the second has no contact name, so its row shows
        // the formatted number instead.
        seedCall(""","recording_sid":"RE1"""")
        servers.running.tables.rows("call_logs") += obj(
            """{"id":"c2","direction":"inbound","from_number":"+14155550199","created_at":"2026-11-30T10:00:00Z"}""",
        )
        open("/calls")
        phone.waitFor("Dana Lee")
        val texts = phone.texts()
        // The expected number goes through `PhoneFormat.display`, so the check follows whatever
        // format the list renders instead of the raw E.164 string.
        assertTrue(texts.toString(), texts.containsAll(listOf(PhoneFormat.display("+14155550199"), "Play")))
        // `startsWith` is used because each direction label carries more text after the word.
        assertTrue(texts.toString(), texts.any { it.startsWith("Outbound") } && texts.any { it.startsWith("Inbound") })
        // Only the call with a recording has a play control.
        assertEquals(1, texts.count { it == "Play" })
        // The search finds a number typed as the list writes it.
        phone.type("Search calls...", PhoneFormat.display("+14155550199").takeLast(8))
        // Waiting for the outbound row to disappear first proves the filter has run, so the next
        // check cannot pass on the unfiltered list.
        phone.waitUntil { "Dana Lee" !in phone.texts() }
        phone.waitFor(PhoneFormat.display("+14155550199"))
    }

    @Test
    fun deletingACallDropsItAndAsksTheServer() {
        seedCall()
        open("/calls")
        phone.tap("Delete")
        phone.waitFor("No calls yet")
        // The delete goes out over the network, so the log is polled; each entry starts with the
        // method and full URL, which makes a prefix match enough.
        within { servers.running.log.any { it.startsWith("DELETE https://api.example/api/twilio/call/c1") } }
        // Gone from the server too: reopened, the history is still empty.
        assertTrue(servers.running.tables.rows("call_logs").isEmpty())
        // Navigating again makes the screen load from the backend rather than from the list held
        // in memory.
        phone.open("/calls")
        phone.waitFor("No calls yet")
    }

    @Test
    fun anOutcomeFilterWhoseLastCallIsDeletedCanStillBeCleared() {
        // Only the first call has a disposition, so choosing the Connected outcome hides the
        // second one.
        seedCall(""","disposition":"connected"""")
        servers.running.tables.rows("call_logs") += obj(
            """{"id":"c2","direction":"inbound","from_number":"+14155550199","contact_name":"Rui Costa","created_at":"2026-11-30T10:00:00Z"}""",
        )
        open("/calls")
        phone.tap("Connected")
        phone.waitUntil { "Rui Costa" !in phone.texts() }
        // Deleting the only matching call leaves the filtered list empty; the filter control must
        // still be reachable to clear it.
        phone.tap("Delete")
        phone.tap("All outcomes")
        // With the filter cleared, the remaining call shows again.
        phone.waitFor("Rui Costa")
    }

    @Test
    fun aCallPlacedFromTheHistoryIsLoggedWithItsContactsName() {
        seedCalling()
        servers.running.tables.rows("call_logs") += obj(
            """{"id":"c1","direction":"outbound","to_number":"+12065550101","contact_id":"0e000000-0000-4000-8000-000000000001",
               "contact_name":"Maya Chen","created_at":"2026-12-01T10:00:00Z"}""",
        )
        open("/calls")
        // Calling from the row should carry the row's contact into the new log entry.
        phone.tap("Call")
        within { status() == Status.InProgress }
        // The new call is the one row whose id is not the seed's; element `toString` keeps the
        // JSON quotes, hence the quoted id, and `single` fails on zero or several new rows.
        val placed = servers.running.tables.rows("call_logs").single { it["id"]?.toString() != "\"c1\"" }
        assertEquals("\"Maya Chen\"", placed["contact_name"].toString())
        assertEquals("\"+14155550100\"", placed["from_number"].toString())
        // Placed by Sam, it counts among his calls in the Team report.
        phone.open("/reports?tab=team")
        // The report row shows the caller's name followed by a call count of one.
        phone.waitFor("Sam Rivera · 1")
    }

    @Test
    fun aCallHeldForLocalPresenceIsPlacedOnceConfirmed() {
        seedCalling()
        // Local presence with auto-purchase turned on makes the backend check the callee's area
        // code against the workspace numbers.
        put("/api/profile/phone-settings", """{"callerIdMode":"local_presence","localPresenceAutoPurchase":true}""")
        servers.running.tables.rows("call_logs") += obj(
            """{"id":"c1","direction":"outbound","to_number":"+12125550188","contact_name":"Lee Park","created_at":"2026-12-01T10:00:00Z"}""",
        )
        open("/calls")
        phone.tap("Call")
        // No number of the workspace has the 212 area code: the backend holds the call back and nothing is logged.
        phone.waitFor("Call from a local number?")
        // Only the seeded row exists, so the held call has not been logged.
        assertEquals(1, servers.running.tables.rows("call_logs").size)
        phone.tap("Confirm and call")
        within { status() == Status.InProgress }
        // Confirming writes `localPresenceConfirmed` into the stored phone settings before the
        // call goes out.
        assertEquals("true", servers.running.resources.store["api.example/api/profile/phone-settings"]!!.jsonObject["localPresenceConfirmed"].toString())
        assertTrue(servers.running.tables.rows("call_logs").any { it["to_number"].toString() == "\"+12125550188\"" && it["id"].toString() != "\"c1\"" })
    }

    @Test
    fun playingARecordingStreamsItFromTheBackend() {
        var source: DataSource? = null
        // The provider records the data source the player was handed and reports a 60,000 ms clip
        // with no preparation delay, so playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider { source = it; ShadowMediaPlayer.MediaInfo(60_000, 0) }
        seedCall(""","recording_url":"https://recordings.example/RE1.mp3"""")
        open("/calls")
        phone.tap("Play")
        phone.waitFor("Pause")
        assertEquals(RecordingPlayer.State("c1", playing = true), RecordingPlayer.state.value)
        // The player streams from the backend's recordings path for the call id, not from the
        // row's own `recording_url`.
        assertEquals(DataSource.toDataSource("https://backend.example/api/twilio/recordings/c1"), source)
        // Pausing switches the control back to Play, which the next wait checks.
        phone.tap("Pause")
        phone.waitFor("Play")
    }

    @Test
    fun aRecordingThatCannotLoadSaysSoAndStops() {
        // No media is known for any source here, so the player refuses it.
        seedCall(""","recording_sid":"RE1"""")
        open("/calls")
        phone.tap("Play")
        phone.waitFor("Couldn't play the recording")
        // After the failure the player's state equals a freshly built `State()`.
        assertEquals(RecordingPlayer.State(), RecordingPlayer.state.value)
    }

    @Test
    fun theCallerIdTabShowsTheHealthSettingsAndSavesAToggle() {
        // `billingExempt` is set so the tab shows the plan-included wording, and `notify` starts
        // false so flipping it is visible in the PATCH.
        put("/api/calling/caller-id-health", """{"settings":{"autoPause":true,"notify":false},"billingExempt":true,
            "numbers":[{"id":"n1","phone_number":"+14155550100","capabilities":{"voice":true}}]}""")
        open("/calls?tab=caller-id")
        phone.waitFor("Auto-pause a flagged number")
        phone.waitFor("included in your plan")
        // The second switch: "Alert owners and admins".
        rule.onAllNodes(isToggleable())[1].performClick()
        // The PATCH body is part of the logged line, so a substring match on the key and its new
        // value confirms what was sent.
        within { servers.running.log.any { it.startsWith("PATCH https://api.example/api/calling/caller-id-health") && "\"notify\":true" in it } }
        // Only the key sent changed.
        assertEquals("""{"autoPause":true,"notify":true}""",
            servers.running.resources.store["api.example/api/calling/caller-id-health"]!!.jsonObject["settings"].toString())
    }

    @Test
    fun aNumbersRegisteredBoxTickedIsSaved() {
        put("/api/twilio/numbers", """[{"id":"n1","phone_number":"+14155550100"}]""")
        open("/calls?tab=caller-id")
        // The number comes from the numbers endpoint alone, yet its checkbox saves through the
        // caller-ID health endpoint.
        phone.tap("Registered (FCR)")
        within { servers.running.log.any { it.startsWith("PATCH https://api.example/api/calling/caller-id-health") && "\"registered\":true" in it } }
    }

    @Test
    fun aPausedNumberShowsPausedAfterReopening() {
        put("/api/twilio/numbers", """[{"id":"n1","phone_number":"+14155550100"}]""")
        open("/calls?tab=caller-id")
        // Pausing marks the card Paused at once; leaving for History and returning checks that the
        // state survives a reload.
        phone.tap("Pause")
        phone.waitFor("Paused")
        phone.tap("History")
        phone.tap("Caller ID")
        phone.waitFor("Resume")
        // The card's second menu resumes it too.
        phone.tap("More actions", 2)
        phone.tap("Resume calling")
        // Resuming from the menu clears the Paused label.
        phone.waitGone("Paused")
        // Released under Numbers, it leaves the health.
        phone.tap("Numbers")
        phone.tap("Number actions")
        phone.tap("Release number")
        phone.tap("Release")
        // Releasing the only number empties both the Numbers list and the caller-ID health.
        phone.waitFor("No numbers yet")
        phone.tap("Caller ID")
        phone.waitFor("No calling numbers yet.")
    }

    @Test
    fun shakenStirRegisteredShowsSubmittedWithItsDay() {
        open("/calls?tab=caller-id")
        phone.tap("Register SHAKEN/STIR")
        // The expected day is today in US format, so the check follows the clock of the machine
        // running the test.
        phone.waitFor("Submitted, awaiting Twilio review \u00b7 submitted " + java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy", java.util.Locale.US).format(java.time.LocalDate.now()))
        // Once submitted, the registration button offers a resubmit.
        phone.waitFor("Resubmit")
    }

    @Test
    fun aStayingOffLinkOpensItsPage() {
        // The health names a single dispute link, so only its button should be drawn.
        put("/api/calling/caller-id-health", """{"settings":{},"numbers":[],"links":{"hiyaDispute":"https://hiya.example/dispute"}}""")
        open("/calls?tab=caller-id")
        phone.tap("Hiya →")
        // The tap starts an activity whose data is the link; `nextStartedActivity` reads that
        // intent from the activity's shadow.
        assertEquals("https://hiya.example/dispute", shadowOf(rule.activity).nextStartedActivity?.dataString)
        // Only the links the health names are drawn.
        assertFalse("TNS →" in phone.texts())
    }

    @Test
    fun theNumbersTabListsTheWorkspaceNumbers() {
        // `is_default` set on the only number should add a Default badge to its row.
        put("/api/twilio/numbers", """[{"id":"n1","phone_number":"+14155550100","is_default":true}]""")
        open("/calls?tab=numbers")
        phone.waitFor("Your destinations")
        phone.waitFor(PhoneFormat.display("+14155550100"))
        phone.waitFor("Default")
    }

    @Test
    fun theNumbersCallerIdTabShowsTheSavedModeAndSavesAChange() {
        put("/api/twilio/numbers", """[{"id":"n1","phone_number":"+14155550100","capabilities":{"voice":true}}]""")
        // The saved mode is fixed with the only number chosen, so the tab opens on Always use one
        // number with a Call from picker.
        put("/api/profile/phone-settings", """{"callerIdMode":"fixed","defaultCallNumberId":"n1"}""")
        open("/calls?tab=numbers")
        phone.waitFor("Your destinations")
        // Two nodes carry this text; the index picks the one on the Numbers screen.
        phone.tap("Caller ID", 2)
        phone.waitFor("Always use one number")
        phone.waitFor("Call from")
        phone.tap("Always use one number")
        phone.tap("Rotate across my numbers")
        // String primitives keep their quotes in `toString`, so the saved mode is compared as a
        // quoted value.
        within { servers.running.resources.store["api.example/api/profile/phone-settings"]!!.jsonObject["callerIdMode"].toString() == "\"rotate\"" }
        // The rotate mode adds a fallback picker that the fixed mode lacks.
        phone.waitFor("Fallback number")
        // Numbers opened again starts on the tab picked last.
        phone.tap("History")
        // Waiting until the Numbers screen is gone ensures the tab choice is read again when it
        // reopens.
        phone.waitGone("Your destinations")
        phone.tap("Numbers")
        phone.waitFor("Fallback number")
    }

    @Test
    fun aRotationCountTypedAndLeftAtOnceIsSaved() {
        put("/api/twilio/numbers", """[{"id":"n1","phone_number":"+14155550100","capabilities":{"voice":true}}]""")
        put("/api/profile/phone-settings", """{"callerIdMode":"rotate","rotateEveryN":10}""")
        open("/calls?tab=numbers")
        phone.tap("Caller ID", 2)
        // The field currently shows 10; the new count is typed and the screen left at once, so the
        // save must not depend on the field losing focus later.
        phone.type("10", "3")
        phone.tap("History")
        // Numbers print without quotes, so the stored count is compared as a bare `3`.
        within { servers.running.resources.store["api.example/api/profile/phone-settings"]!!.jsonObject["rotateEveryN"].toString() == "3" }
        // The screen's own Texting tab tapped at once saves it too.
        phone.tap("Numbers")
        phone.type("3", "4")
        // Leaving through the screen's own Texting tab must also save the pending count.
        phone.tap("Texting")
        within { servers.running.resources.store["api.example/api/profile/phone-settings"]!!.jsonObject["rotateEveryN"].toString() == "4" }
    }

    @Test
    fun callForwardingIsKeptAfterLeavingAndTurnedOff() {
        put("/api/twilio/numbers", """[{"id":"n1","phone_number":"+14155550100"}]""")
        open("/calls?tab=numbers")
        // The row starts with no forwarding; choosing Always opens a field for the destination.
        phone.tap("No forwarding")
        phone.tap("Always")
        phone.type("+15551234567", "+14155550199")
        phone.tap("Save")
        // Leaving and reopening makes the row show the forwarding read back from the backend.
        phone.open("/calls")
        phone.open("/calls?tab=numbers")
        // The row now shows the forwarding destination, which opens the same editor.
        phone.tap(PhoneFormat.display("+14155550199"))
        phone.tap("Off")
        phone.tap("Save")
        phone.waitFor("No forwarding")
        // `trim('"')` strips the quotes that the element's `toString` keeps.
        assertEquals("off", servers.running.resources.store["api.example/api/twilio/numbers"]!!.jsonArray[0].jsonObject["forward_mode"]!!.toString().trim('"'))
    }

    @Test
    fun setAsDefaultMakesASecondNumberTheDefaultAndKeepsItsForwarding() {
        // The second number carries forwarding, so the test can check that making it default keeps
        // its forwarding.
        put("/api/twilio/numbers", """[{"id":"n1","phone_number":"+14155550100","is_default":true},
            {"id":"n2","phone_number":"+14155550101","forward_mode":"always","forward_to":"+14155550199"}]""")
        signIn()
        phone.tap("Menu")
        phone.tap("Calls")
        phone.tap("Numbers")
        // The index picks the second row's actions menu.
        phone.tap("Number actions", 2)
        phone.tap("Set as default")
        // The badge is polled until it sits after the second number in screen order, showing it
        // moved rather than was added.
        phone.waitUntil { phone.texts().let { it.indexOf("Default") > it.indexOf(PhoneFormat.display("+14155550101")) } }
        // Exactly one Default badge remains.
        assertEquals(1, phone.texts().count { it == "Default" })
        phone.waitFor(PhoneFormat.display("+14155550199"))
    }

    @Test
    fun anAccountWithoutNumbersShowsTheEmptyState() {
        open("/calls?tab=numbers")
        phone.waitFor("No numbers yet")
        phone.waitFor("Get my first number")
    }

    @Test
    fun addingYourOwnNumberShowsItsVerificationCodeAndListsIt() {
        open("/calls?tab=numbers")
        phone.tap("Get my first number")
        // The field is found by its placeholder and given the number to verify.
        phone.type("+1 (555) 123-4567", "+14155550142")
        phone.tap("Verify and add number")
        phone.waitFor("Your verification code")
        // The code shown is any six-digit text on screen.
        assertTrue(phone.texts().toString(), phone.texts().any { it.matches(Regex("\\d{6}")) })
        phone.tap("Done")
        phone.waitFor(PhoneFormat.display("+14155550142"))
    }

    // ---- /calls/queue ----

    private fun seedQueue() {
        // One company with one contact, and a dial list that holds only that contact.
        servers.running.tables.rows("companies") += obj("""{"id":"co1","name":"Acme","domain":"acme.example"}""")
        servers.running.tables.rows("contacts") += obj("""{"id":"p1","name":"Dana Lee","company_id":"co1","phone":"+14155550123"}""")
        put("/api/dial-list", """{"contact_ids":["p1"],"task_ids":[],"company_ids":[]}""")
    }

    @Test
    fun theCallsPageOpensTheQueue() {
        seedQueue()
        signIn()
        phone.tap("Menu")
        phone.tap("Calls")
        phone.tap("Queue")
        phone.waitFor("Call queue")
        phone.waitFor("Dana Lee")
    }

    @Test
    fun removingSomeoneFromTheQueueSavesTheList() {
        seedQueue()
        open("/calls/queue")
        phone.waitFor("Dana Lee")
        // A swipe past the row's commit width runs its Remove action.
        rule.onAllNodesWithText("Dana Lee").onFirst().performTouchInput { swipeLeft(startX = right, endX = right - 800f) }
        phone.waitFor("No one in the queue yet")
        // Advancing the main-looper clock by 400 ms lets the delayed save fire, after which the
        // store is polled in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))   // the save waits out 400 ms of changes
        within {
            val saved = servers.running.resources.store["api.example/api/dial-list"]?.jsonObject
            saved?.get("contact_ids")?.jsonArray?.isEmpty() == true
        }
    }

    @Test
    fun aReorderedQueueKeepsItsOrderAfterLeaving() {
        seedQueue()
        // A second queued contact gives Move down something to swap with.
        servers.running.tables.rows("contacts") += obj("""{"id":"p2","name":"Eli Park","phone":"+14155550124"}""")
        put("/api/dial-list", """{"contact_ids":["p1","p2"],"task_ids":[],"company_ids":[]}""")
        open("/calls/queue")
        phone.waitFor("Eli Park")
        // The first row's Move down swaps the pair, so the second contact should lead after the
        // screen is reopened.
        phone.tap("Move down")
        phone.open("/calls")
        phone.open("/calls/queue")
        phone.waitFor("Eli Park")
        assertTrue(phone.texts().toString(), phone.texts().indexOf("Eli Park") < phone.texts().indexOf("Dana Lee"))
    }

    @Test
    fun theAgentsProposedPeopleAreAddedToTheQueue() {
        seedQueue()
        put("/api/dial-list", """{"contact_ids":[],"task_ids":[],"company_ids":[]}""")
        // A fixed id lets the agent's scripted answer name this contact.
        val id = "0b6f3c2e-5a1d-4e8f-9c7b-2d4a6e8f1a3c"
        servers.running.tables.rows("contacts") += obj("""{"id":"$id","name":"Rui Costa","phone":"+14155550125"}""")
        open("/calls/queue")
        phone.tap("Ask agent")
        phone.type("Who do you want to call?", "Rui")
        phone.step("enter Rui")
        // The user's computer runs the question and answers with the people it found.
        within { servers.running.tables.rows("claude_runs").any { it["status"].toString() == "\"pending\"" } }
        // Holding the tables' monitor makes the status change and the event insert one step under
        // that lock.
        synchronized(servers.running.tables) {
            val runs = servers.running.tables.rows("claude_runs")
            val i = runs.indexOfFirst { it["status"].toString() == "\"pending\"" }
            // The row is replaced by a copy with its text rewritten, which turns every `"pending"`
            // in it into `"succeeded"`.
            runs[i] = obj(runs[i].toString().replace("\"pending\"", "\"succeeded\""))
            // The answer is a text message holding a fenced JSON block with `contact_ids`, which
            // is the list the app offers to add.
            servers.running.tables.rows("claude_run_events") += obj("""{"run_id":${runs[i]["id"]},"seq":1,"type":"assistant",
                "payload":{"message":{"content":[{"type":"text","text":"One match.\n```json\n{\"contact_ids\":[\"$id\"]}\n```"}]}}}""")
        }
        phone.tap("Add 1 to list")
        phone.waitFor("Added 1 to your call list.")
        // One contact id saved shows that the agent's pick reached the dial list.
        within { servers.running.resources.store["api.example/api/dial-list"]?.jsonObject?.get("contact_ids")?.jsonArray?.size == 1 }
    }

    @Test
    fun thePickerAddsSomeoneToTheQueue() {
        seedQueue()
        put("/api/dial-list", """{"contact_ids":[],"task_ids":[],"company_ids":[]}""")
        // A call task done in To-do (its status "complete") is not offered.
        val tasks = servers.running.resources.store["api.example/api/tasks"] as JsonArray
        // A completed call task for the queued contact is appended; the picker should skip it.
        servers.running.resources.store["api.example/api/tasks"] = JsonArray(tasks +
            obj("""{"id":"t9","title":"Call Dana about the invoice","task_type":"call","status":"complete","contact_id":"p1"}"""))
        // 101 companies are added, and the last (i = 100) is the only one with a distinct name;
        // the existing comment below says what the test expects of it.
        repeat(101) { i ->
            servers.running.tables.rows("companies") += obj("""{"id":"zco$i","name":"${if (i == 100) "Zephyr Labs" else "Acme $i"}"}""")
            servers.running.tables.rows("contacts") += obj("""{"id":"zcp$i","name":"Zz $i","company_id":"zco$i"}""")
        }
        // A call task made on Maya's page has no title and is offered too.
        open("/people/0e000000-0000-4000-8000-000000000001")
        phone.tap("Relations")
        phone.tap("Task")
        phone.tap("Custom Task")
        phone.tap("Call")
        phone.type("Notes (optional)", "Ask about the renewal")
        // Several nodes read Create task; the last clickable one is taken.
        rule.onAllNodes(hasText("Create task") and hasClickAction()).onLast().performClick()
        phone.waitFor("Task created")
        phone.open("/calls/queue")
        phone.waitFor("No one in the queue yet")
        phone.tap("Add to queue")
        // Picking the contact adds it to the dial list.
        phone.tap("Dana Lee")
        // The seed's open call task (the Tasks screen's) is offered under Tasks.
        phone.tap("Tasks")
        // The seed's call task is listed with its company after the title.
        phone.tap("Call Priya about the pilot scope · Bluefin Labs")
        // The untitled task made above is listed under the person's name.
        phone.tap("Maya Chen")
        assertFalse(phone.texts().any { "Call Dana about the invoice" in it })
        phone.tap("Close")
        phone.waitFor("Start calling")
        // The additions should come to one contact and two tasks.
        within { servers.running.resources.store["api.example/api/dial-list"]?.jsonObject?.get("contact_ids")?.jsonArray?.size == 1 }
        within { servers.running.resources.store["api.example/api/dial-list"]?.jsonObject?.get("task_ids")?.jsonArray?.size == 2 }
        phone.tap("Add to queue")
        // A company past the first hundred by name is found by its name.
        phone.tap("Companies")
        phone.type("Search", "Zephyr")
        phone.waitFor("Zephyr Labs")
    }

    @Test
    fun thePickersCallHistoryFilterShowsOnlyThePeopleItMatches() {
        seedQueue()
        put("/api/dial-list", """{"contact_ids":[],"task_ids":[],"company_ids":[]}""")
        servers.running.tables.rows("contacts") += obj("""{"id":"p2","name":"Lee Park","phone":"+14155550124"}""")
        seedCall()
        // The second call is tied to the newly added contact, so each of the two contacts has been
        // called exactly once.
        servers.running.tables.rows("call_logs") += obj("""{"id":"c2","direction":"outbound","contact_id":"p2","created_at":"2026-12-02T10:00:00Z"}""")
        open("/calls/queue")
        phone.tap("Add to queue")
        phone.waitFor("Lee Park")
        phone.tap("Times called")
        phone.tap("Never called")
        // Both were called once: neither is left, while the rest of the workspace's people are.
        phone.waitUntil { "Lee Park" !in phone.texts() }
        assertFalse("Dana Lee" in phone.texts())
        phone.waitFor("Maya Chen")
    }

    @Test
    fun aRunCallsTheQueueAndLogsEachOutcome() {
        seedQueue()
        seedCalling()
        servers.running.tables.rows("contacts") += obj("""{"id":"p2","name":"Eli Park","phone":"+14155550124"}""")
        // First up, the seed's call task (Priya's); logged from the run, it is done in To-do too.
        val call = "17000000-0000-4000-8000-000000000002"
        put("/api/dial-list", """{"contact_ids":["p2"],"task_ids":["$call"],"company_ids":[]}""")
        // A single outcome is offered after each call.
        put("/api/calling/dispositions", """{"dispositions":[{"id":"connected","name":"Connected"}]}""")
        open("/calls/queue")
        phone.waitFor("Eli Park")
        phone.tap("Start calling")
        phone.waitFor("Up next")
        phone.tap("Call")
        within { status() == Status.InProgress }
        // Ending the call through the engine moves the run on to the outcome prompt.
        CallEngine.hangUp()
        phone.waitFor("How did it go?")
        phone.tap("Connected")
        phone.tap("Log and next")
        phone.waitFor("Eli Park")
        // `single` fails unless exactly one call was logged during the run.
        val log = servers.running.tables.rows("call_logs").single()
        // `content` yields the string without JSON quotes.
        assertEquals("connected", log["disposition"]?.let { (it as kotlinx.serialization.json.JsonPrimitive).content })
        // The task is found by its id appearing anywhere in its JSON text.
        val task = (servers.running.resources.store["api.example/api/tasks"] as JsonArray).first { "$call" in it.toString() }
        assertEquals("\"complete\"", task.jsonObject["status"].toString())
    }

    // ---- incoming calls ----

    private fun push(vararg data: Pair<String, String>) {
        // `handlePush` returns true only for call messages, so this helper is meant for call
        // payloads; idling then runs what the push posted to the main looper.
        assertTrue(CallEngine.handlePush(context, mapOf(*data)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * `singleOrNull` gives null both when nothing is ringing and when more than one incoming
     * notice is present.
     */
    private fun ringing() = notifications.allNotifications.singleOrNull { it.channelId == CallNotifications.CHANNEL_INCOMING }

    @Test
    fun anIncomingCallRingsAndIsAnswered() {
        signIn()
        phone.waitFor("Account menu")
        // The payload carries a call sid, the caller, its number and a display name.
        push("callSid" to "CA1", "from" to "client:sam", "fromNumber" to "+14155550123", "contactName" to "Dana Lee")
        assertTrue(CallEngine.state.value.ringing)
        // The notice is titled with the contact's name and posted as a call with a full-screen
        // intent.
        val notice = ringing()!!
        assertEquals("Dana Lee", notice.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        assertEquals(NotificationCompat.CATEGORY_CALL, notice.category)
        assertNotNull(notice.fullScreenIntent)
        CallEngine.answer()
        within { status() == Status.InProgress }
        // Answering removes the ringing notice.
        assertNull(ringing())
        assertTrue(CallEngine.state.value.isIncoming)
    }

    @Test
    fun anIncomingCallIsTornDownOnlyByItsOwnCancellation() {
        signIn()
        phone.waitFor("Account menu")
        push("callSid" to "CA1", "from" to "+14155550123")
        // A second invite while one rings is turned away; the first keeps ringing.
        push("callSid" to "CA2", "from" to "+14155550777")
        // The party is still the first caller, so the second invite did not replace it.
        assertEquals("+14155550123", CallEngine.state.value.party?.number)
        // Cancelling the turned-away sid leaves the first call ringing.
        push("callSid" to "CA2", "cancelled" to "true")
        assertTrue(CallEngine.state.value.ringing)
        assertNotNull(ringing())
        push("callSid" to "CA1", "cancelled" to "true")
        // Cancelling the ringing call resets the engine to a default `State()`.
        assertEquals(CallEngine.State(), CallEngine.state.value)
        assertNull(ringing())
        // A payload that is not a call message is not handled.
        assertFalse(CallEngine.handlePush(context, mapOf("title" to "hello")))
    }

    // ---- the rules under placing a call ----

    @Test
    fun placingACallStopsWhereTheBackendSays() = runBlocking {
        signIn()
        phone.waitFor("Account menu")
        // Too few digits: nothing happens.
        CallEngine.call(CallEngine.Party("12"))
        assertEquals(Status.Idle, status())
        // No number to call from.
        CallEngine.call(CallEngine.Party("+14155550123"))
        // With no numbers stored, the call ends in the error state.
        assertEquals(Status.Error, status())
        assertEquals("No number to call from", CallEngine.state.value.error)
        // A number but no voice token.
        put("/api/twilio/numbers", """[{"id":"n1","phone_number":"+14155550100"}]""")
        CallEngine.call(CallEngine.Party("+14155550123"))
        // A number alone is not enough; with no token the call stops with a setup message.
        assertEquals("Calling isn't set up for this workspace", CallEngine.state.value.error)
    }

    // ---- sign-in and sign-out ----

    @Test
    fun signingInStandsUpCallsAndSigningOutForgetsTheRegistration() {
        seedCalling()
        signIn()
        phone.waitFor("Account menu")
        // Channel creation runs after sign-in, so it is polled in real time.
        within { manager.getNotificationChannel(CallNotifications.CHANNEL_INCOMING) != null }
        assertNotNull(manager.getNotificationChannel(CallNotifications.CHANNEL_ONGOING))
        // Sign-in registers a Telecom phone account whose handle matches `CallTelecom.handle`.
        assertTrue(telecom.getAllPhoneAccounts().any { it.accountHandle == CallTelecom.handle(context) })
        // A push token arrives: this device registers for incoming calls, once.
        CallEngine.onPushToken("fcm-1")
        // A push token leads the app to register with the Voice SDK for incoming calls.
        within { "fcm-1" in Voice.registered }
        Voice.registered.clear()
        // Registering again with the same token adds nothing to the emptied set, so a repeat
        // registration is skipped.
        runBlocking { CallEngine.registerForIncoming("fcm-1") }
        assertFalse("fcm-1" in Voice.registered)
        runBlocking { rule.activity.signOut() }
        // After sign-out the preference key is null.
        assertNull(EverythingApp.prefs.getString("voip-push-registered", null))
    }
}
