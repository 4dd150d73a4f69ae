/*
 * UI tests that drive the whole app through the Compose test rule and the phone helper, against
 * servers whose tables, resource store and request log are seeded before a screen loads and read
 * back after each action. Each test seeds first, then signs in or opens a route, acts, and polls
 * either the screen texts or the stored data until the expected state appears. The BriefStore and
 * InsightCache singletons are reset before every test, and every test ends by signing out through
 * the app. Private helpers rewrite the stored brief, seed a finished chat, add messages and tap
 * unlabeled checkboxes or date-picker days.
 */
package company.thetool.everything

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import company.thetool.everything.features.agent.AgentInfo
import company.thetool.everything.features.brief.BriefStore
import company.thetool.everything.features.brief.BriefTodoState
import company.thetool.everything.features.insights.InsightCache
import company.thetool.everything.standins.AgentStandIn
import company.thetool.everything.standins.Tables
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Test

/** Brief, insights and agent: the day's brief and its notes, the insights routes, the agent chat. */
class InsightsTest : AppTest() {

    /**
     * Key of the brief document in the servers' resource store, made of host and path joined as
     * every store key in this file is. storedTodoState, rewriteBrief and the tests that edit the
     * brief by hand all read and write the object under it.
     */
    private val briefKey = "api.example/api/home/brief"
    /**
     * Id of the one to-do several tests act on. storedTodoState and the sync-failure test find it
     * by comparing each to-do's id text with this exact string.
     */
    private val todo = "1b200000-0000-4000-8000-000000000001"

    private fun storedTodoState(): String? = servers.running.resources.store[briefKey]!!.jsonObject["brief"]!!.jsonObject["payload"]!!
        .jsonObject["todos"]!!.jsonArray.map { it.jsonObject }.single { Tables.text(it["id"]) == todo }.let { Tables.text(it["state"]) }

    /**
     * Runs before every test, so BriefStore and InsightCache values left by one test never reach
     * the next.
     */
    @Before
    fun freshBrief() {
        // BriefStore and InsightCache are one each for the app: start each test from the stand-ins' data.
        BriefStore.reset()
        InsightCache.clear()
    }

    /** Signs out as the app does, through every feature's sign-out hook: the agent's chat stops its polling. */
    @After
    fun signOutThroughTheApp() = runBlocking { rule.activity.signOut() }

    /** Taps the clickable node left of [text] on its row (a checkbox without a label). */
    private fun tapLeftOf(text: String) {
        // Waits for the label first, because fetchSemanticsNode below throws when no node matches
        // yet.
        phone.waitFor(text)
        // Bounds in root coordinates, the same space as every clickable node's bounds, so the
        // comparisons below need no conversion.
        val label = rule.onNode(hasText(text)).fetchSemanticsNode().boundsInRoot
        val nodes = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        // Keeps clickable nodes lying wholly left of the label (right edge at or before its left
        // edge) that overlap it vertically, then takes the one with the greatest right edge, the
        // nearest. Example: nodes ending at x 40 and x 90 beside a label starting at x 100 give
        // the x 90 node. maxBy throws when no node qualifies, which fails the test.
        val box = nodes.filter { it.boundsInRoot.right <= label.left && it.boundsInRoot.bottom > label.top && it.boundsInRoot.top < label.bottom }
            .maxBy { it.boundsInRoot.right }
        // Turns the chosen node back into an interaction by its position in a fresh query with the
        // same matcher, relying on both queries listing nodes in the same order. The click goes
        // through the semantics action, so another element drawn on top cannot take the touch.
        rule.onAllNodes(hasClickAction())[nodes.indexOfFirst { it.id == box.id }].performSemanticsAction(SemanticsActions.OnClick)
        // Lets recomposition and the request the click starts settle before the caller polls.
        rule.waitForIdle()
    }

    @Test
    fun theHomeShowsTheDaysBriefFromTheStandIns() {
        signIn()
        // The headline is waited for before the texts are read, because the list taken too early
        // could lack the to-dos.
        phone.waitFor("Northwind's renewal is the deal to move today.")
        val texts = phone.texts()
        // Both to-do titles must be among the screen texts; the whole list goes into the failure
        // message to show what was drawn instead.
        assertTrue(texts.toString(), listOf("Send the renewal proposal to Maya", "Get the Northwind renewal signed").all { it in texts })
    }

    @Test
    fun tickingAToDoStoresItsNextState() {
        signIn()
        tapLeftOf("Send the renewal proposal to Maya")
        // Polls the server's store, not the screen, so the test proves the new state was sent and
        // kept.
        phone.waitUntil { storedTodoState() == "in_progress" }
    }

    @Test
    fun aNoteOnALineGoesToTheAgent() {
        signIn()
        // A long press on the line opens its menu, which offers sending a note to the agent about
        // that line.
        phone.longPress("Book the Bluefin pilot review")
        phone.tap("Tell the agent about this")
        // The first argument finds the note field by its placeholder; the second is the text typed
        // into it.
        phone.type("What did it get wrong?", "The review moved to Friday")
        phone.tap("Send")
        phone.waitUntil {
            // Each log entry must hold the method, the brief URL and the note's text together, so
            // the match shows the note went in the POST body.
            servers.running.resources.log.any { "POST https://api.example/api/home/brief " in it && "The review moved to Friday" in it }
        }
        // Takes the latest entry holding the note, then checks the body ties it to the pressed
        // line through a JSON field named line.
        val sent = servers.running.resources.log.last { "The review moved to Friday" in it }
        assertTrue(sent, "\"line\":\"Book the Bluefin pilot review\"" in sent)
    }

    @Test
    fun aToDoWhoseSyncFailsGoesBackToItsState() {
        signIn()
        // Waits for the brief to draw before the server copy is changed, so the app holds the
        // to-do while the server no longer does.
        phone.waitFor("Send the renewal proposal to Maya")
        // The server no longer holds that to-do: the sync is refused.
        val stored = servers.running.resources.store[briefKey]!!.jsonObject
        val brief = stored["brief"]!!.jsonObject
        val payload = brief["payload"]!!.jsonObject
        // Drops only the to-do with the shared id; every other to-do stays in the array.
        val todos = JsonArray(payload["todos"]!!.jsonArray.filter { Tables.text(it.jsonObject["id"]) != todo })
        // Plus on a JsonObject's map returns a new map with the key replaced, so each level is
        // rebuilt from the bottom and written back whole; JsonObject cannot be edited in place.
        val emptied = JsonObject(brief + ("payload" to JsonObject(payload + ("todos" to todos))))
        servers.running.resources.store[briefKey] = JsonObject(stored + ("brief" to emptied))
        tapLeftOf("Send the renewal proposal to Maya")
        // The PATCH to the item endpoint must go out first; the error text and the return to the
        // old state are checked only after it.
        phone.waitUntil { servers.running.resources.log.any { "PATCH https://api.example/api/home/brief/item" in it } }
        phone.waitFor("Could not save that")
        // The shared BriefStore, not just the screen, must hold the to-do as Open again after the
        // server refuses the change.
        phone.waitUntil { BriefStore.shared.payload.todos.single { it.id == todo }.state == BriefTodoState.Open }
    }

    @Test
    fun askTheAgentHandsAPushOnToTheAgentsComposer() {
        val stored = servers.running.resources.store[briefKey]!!.jsonObject
        val brief = stored["brief"]!!.jsonObject
        val payload = brief["payload"]!!.jsonObject
        // Every push entry gets the same prompt field whatever the count, so whichever entry the
        // pill shows carries a known prompt.
        val push = JsonArray(payload["push"]!!.jsonArray.map { JsonObject(it.jsonObject + ("prompt" to JsonPrimitive("Draft the renewal follow-up to Maya"))) })
        // Written before signIn, so the brief's first load already carries the prompt.
        servers.running.resources.store[briefKey] = JsonObject(stored + ("brief" to JsonObject(brief + ("payload" to JsonObject(payload + ("push" to push))))))
        signIn()
        phone.waitFor("Ask the agent")
        // The pill sits under the tab bar at this height: pressed through its click action.
        rule.onNode(hasText("Ask the agent") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // The prompt text appearing on the agent screen proves the pill passed it into the
        // composer.
        phone.waitFor("Draft the renewal follow-up to Maya")
    }

    @Test
    fun theAgentAnswersAMessageInItsChat() {
        open("/agent")
        // The agent and effort picked on the model pill are the ones the run keeps.
        phone.tap(AgentInfo.of("anthropic").wordmark)
        phone.tap(AgentInfo.of("openai").cli)
        phone.waitFor("The agent now runs on ${AgentInfo.of("openai").cli}")
        // Reopens the pill, which now shows the second agent's wordmark, to choose the effort
        // level.
        phone.tap(AgentInfo.of("openai").wordmark)
        phone.tap("Low")
        // The composer's placeholder names the picked agent's wordmark, so finding the field also
        // proves the switch reached the composer.
        phone.type("Message ${AgentInfo.of("openai").wordmark}", "Which deals close this month?")
        phone.tap("Send")
        phone.waitFor(AgentStandIn.REPLY)
        // single asserts that the send wrote exactly one run row.
        val run = servers.running.tables.rows("claude_runs").single()
        assertEquals("Which deals close this month?", Tables.text(run["user_message"]))
        // The effort is stored in lowercase while its button reads Low.
        assertEquals("low", Tables.text(run["effort"]))
        assertTrue(phone.texts().contains("Which deals close this month?"))
        // A long press on the sent message shows its run details; the poll wants one text that
        // starts with the agent's label and names the effort and the completed status.
        phone.longPress("Which deals close this month?")
        phone.waitUntil { phone.texts().any { it.startsWith("Codex · ") && "Low" in it && "completed" in it } }
    }

    @Test
    fun theModelPillSwitchesTheAgentAndSaysSo() {
        open("/agent")
        phone.tap(AgentInfo.of("anthropic").wordmark)
        phone.tap(AgentInfo.of("cursor").cli)
        phone.waitFor("The agent now runs on ${AgentInfo.of("cursor").cli}")
        // Polls the profile row by its seeded id until preferred_agent holds the picked agent's
        // key.
        waitForStandIn { Tables.text(servers.running.tables.byId("profiles", "0a1b2c3d-0000-4000-8000-000000000001")!!["preferred_agent"]) == "cursor" }
    }

    @Test
    fun aSecondMessageStaysInTheSameChat() {
        open("/agent")
        phone.type("Message Agent", "First question")
        phone.tap("Send")
        // The first reply must arrive before the second message, so both sends go to a chat that
        // already exists.
        phone.waitFor(AgentStandIn.REPLY)
        phone.type("Message Agent", "Second question")
        phone.tap("Send")
        // Waits for the second run row before reading the table, since rows read earlier could
        // hold only one.
        phone.waitUntil { servers.running.tables.rows("claude_runs").size == 2 }
        val runs = servers.running.tables.rows("claude_runs")
        // Both runs carry one chat id and only one chat row exists, so the second message did not
        // open a new chat.
        assertEquals(1, runs.map { Tables.text(it["chat_id"]) }.distinct().size)
        assertEquals(1, servers.running.tables.rows("claude_chats").size)
        // Each answer is drawn, so the reply text appears exactly twice.
        phone.waitUntil { phone.texts().count { it == AgentStandIn.REPLY } == 2 }
    }

    @Test
    fun eachInsightsRouteOpensItsScreen() {
        // Seeds the member list on the app.example host before sign-in; the team-activity route
        // below looks up member u2 in it.
        put("/api/workspace/member-activity", """{"members":[{"id":"u1","name":"Sam Rivera"},{"id":"u2","name":"Alex Kim"}]}""", "app.example")
        signIn()
        // Waits for the signed-in shell before the first deep link, so every route opens inside
        // it.
        phone.waitFor("Account menu")
        // Each pair is a route and one text that its screen shows; the loop stops with a failure
        // on the first route whose text never appears.
        listOf(
            "/overview" to "Northwind annual renewal", "/goals?tab=team" to "Search goals...",
            "/reports?tab=overview" to "WIN RATE", "/reports?tab=outreach" to "Emails Sent",
            "/reports?tab=timing" to "Each contact's own local time", "/reports?tab=channels" to "No channels yet.",
            "/website-visitors?tab=visitors" to "Recent visitors", "/team-activity?user=u2" to "Alex Kim",
            "/admin" to "Funnel", "/admin/email" to "Email Ops", "/admin/phone" to "Phone Ops",
            "/admin/referrals" to "Referrals", "/admin/ads" to "Ads",
        ).forEach { (href, shows) ->
            phone.open(href)
            phone.waitFor(shows)
        }
    }

    @Test
    fun theOverviewReadsTheTasksEveryHostOfTheApiShares() {
        // Overview reads app.example; the seed and every write go to api.example: one API, one store.
        open("/overview")
        // The task is seeded through api.example, so seeing its title proves the overview's read
        // on app.example reaches the same store.
        phone.waitFor("Send renewal proposal to Maya")
    }

    @Test
    fun theOverviewTotalsADealWithAContactByItsProducts() {
        // Northwind's renewal has two contacts; ten seats of the 99-a-month product for its year come to 11,880.
        servers.running.tables.rows("deal_products") += row(
            "id" to "27000000-0000-4000-8000-000000000001", "deal_id" to "0f000000-0000-4000-8000-000000000001",
            "product_id" to "9a000000-0000-4000-8000-000000000001", "quantity" to 10,
        )
        open("/overview")
        phone.waitFor("Northwind annual renewal")
        // 11,880 is drawn in thousands with one decimal, which rounds to 11.9K.
        phone.waitFor("$11.9K")
    }

    @Test
    fun anAtMentionFindsAPersonAndATicket() {
        open("/agent")
        // Typing an @ with a name prefix opens the suggestions; the full name appearing shows a
        // person matched.
        phone.type("Message Agent", "@Maya")
        phone.waitFor("@Maya Chen")
        // The first argument finds the field by its current text; the second @ term must match a
        // ticket title.
        phone.type("@Maya", "@Maya @Export")
        phone.waitFor("@Export to CSV times out")
        // A person picked into a message is a chip on it, still there when the chat is reopened, and opens their page.
        phone.type("@Maya @Export", "Call @Priy")
        phone.tap("@Priya Raman")
        // Picked, the person is offered no more.
        phone.waitGone("Mention autocomplete")
        phone.tap("Send")
        phone.waitFor(AgentStandIn.REPLY)
        // A new chat and then the history reopen the sent chat by its message, where the mention
        // shows as its full name.
        phone.tap("New chat")
        phone.tap("History")
        phone.tap("Call @Priya Raman")
        phone.waitFor(AgentStandIn.REPLY)
        // The mention chip opens the contact page, known by the job title it shows.
        phone.tap("Priya Raman")
        phone.waitFor("CTO at Bluefin Labs")
    }

    /** A saved chat with one finished run whose answer is [answer]. */
    private fun seedChat(title: String, answer: String) {
        // Inserts three linked rows with fixed ids: a chat titled title, one completed run whose
        // user message is the title, and one assistant event at seq 1 holding answer. The ids are
        // fixed, so each test seeds one chat this way.
        val t = servers.running.tables
        // One timestamp for every field, so the chat's update and activity times match its run's.
        val now = java.time.Instant.now().toString()
        t.rows("claude_chats") += row("id" to "c1000000-0000-4000-8000-000000000001", "title" to title, "agent" to "claude", "updated_at" to now, "last_activity_at" to now)
        t.rows("claude_runs") += row("id" to "c2000000-0000-4000-8000-000000000001", "chat_id" to "c1000000-0000-4000-8000-000000000001",
            "user_message" to title, "status" to "completed", "created_at" to now, "finished_at" to now)
        // Built with JsonObject directly because payload must hold a parsed JSON element, not a
        // string.
        t.rows("claude_run_events") += JsonObject(mapOf("run_id" to JsonPrimitive("c2000000-0000-4000-8000-000000000001"),
            "chat_id" to JsonPrimitive("c1000000-0000-4000-8000-000000000001"), "seq" to JsonPrimitive(1), "type" to JsonPrimitive("assistant"),
            "created_at" to JsonPrimitive(now), "payload" to kotlinx.serialization.json.Json.parseToJsonElement(
                """{"message":{"content":[{"type":"text","text":${JsonPrimitive(answer)}}]}}""")))
    }

    @Test
    fun aChatPickedFromTheHistoryOpensWithItsAnswer() {
        seedChat("Renewals this quarter", "Northwind renews in March.")
        open("/agent")
        phone.tap("History")
        phone.tap("Renewals this quarter")
        // The answer appearing proves the chat's events were loaded when it opened from history.
        phone.waitFor("Northwind renews in March.")
    }

    @Test
    fun anEmailDraftFromTheAgentGoesOutAsWritten() {
        // The answer is a fenced block tagged email-draft holding JSON; its body has a < and an &
        // so the send can be checked for escaping.
        seedChat("Pricing note", "```email-draft\n{\"to\":[\"maya@northwind.example\"],\"subject\":\"Seat pricing\",\"body\":\"Teams <50 seats & up pay less\"}\n```")
        open("/agent")
        phone.tap("History")
        phone.tap("Pricing note")
        // The subject appearing shows the block was drawn as a draft card, not as plain text.
        phone.waitFor("Seat pricing")
        phone.tap("Send")
        // The logged send request must carry the body with < and & as HTML entities.
        phone.waitUntil { servers.running.log.any { "/api/gmail/send" in it && "Teams &lt;50 seats &amp; up pay less" in it } }
    }

    @Test
    fun aChatWrittenInAgainComesFirstInTheHistory() {
        seedChat("Renewals this quarter", "Northwind renews in March.")
        open("/agent")
        phone.type("Message Agent", "Which deals close this month?")
        phone.tap("Send")
        // This first send starts a new chat, which becomes the most recently written one.
        phone.waitFor(AgentStandIn.REPLY)
        phone.tap("History")
        phone.tap("Renewals this quarter")
        // Writing in the seeded chat again should move it ahead of the newer chat in the history.
        phone.type("Message Agent", "And the one after?")
        phone.tap("Send")
        phone.waitFor("And the one after?")
        phone.tap("History")
        // indexOf gives -1 for a missing text, so the range 0 until the second index is empty
        // unless both are present; the check passes only when the seeded chat is listed above the
        // other.
        phone.waitUntil { phone.texts().let { it.indexOf("Renewals this quarter") in 0 until it.indexOf("Which deals close this month?") } }
        // Another user's history lists none of Sam's chats.
        phone.tap("Close")
        phone.tap("Account menu")
        phone.tap("Sign out")
        phone.waitFor("Sign in")
        // Signs in as the second account after the sign-out above.
        signIn("alex@everything.example", "everything-demo")
        phone.waitFor("Account menu")
        phone.open("/agent")
        // Alex's message starts a chat of his own, not one in Sam's last open chat.
        phone.type("Message Agent", "Which deals are mine?")
        phone.tap("Send")
        phone.waitFor(AgentStandIn.REPLY)
        // The run is found by its message, since the first user's runs are in the table too;
        // single also proves it was written once.
        val run = servers.running.tables.rows("claude_runs").single { Tables.text(it["user_message"]) == "Which deals are mine?" }
        val chat = servers.running.tables.byId("claude_chats", Tables.text(run["chat_id"]))!!
        // The new chat's user_id must be the second account's id from the auth users map.
        assertEquals(servers.running.auth.users.getValue("alex@everything.example").id, Tables.text(chat["user_id"]))
        phone.tap("History")
        // The seeded chat row has no user_id and is still listed; the chat the first user started
        // is not, by its message title.
        phone.waitFor("Renewals this quarter")
        assertTrue(phone.texts().none { it == "Which deals close this month?" })
    }

    @Test
    fun aFileSentToTheAgentStaysOnItsMessage() {
        // A temporary file with known text; its generated name is what the reopened message must
        // show.
        val notes = java.io.File.createTempFile("notes", ".txt").apply { writeText("Quarterly numbers") }
        open("/agent")
        phone.tap("Add")
        phone.pick(notes)
        phone.type("Message Agent", "Summarise this file")
        phone.tap("Send")
        phone.waitFor(AgentStandIn.REPLY)
        phone.tap("New chat")
        phone.tap("History")
        phone.tap("Summarise this file")
        phone.waitFor(AgentStandIn.REPLY)
        // The file name shown after reopening from history proves the attachment was stored with
        // the message.
        phone.waitFor(notes.name)
    }

    @Test
    fun aStatusPickedOnAnAnswersChipIsSavedOnThePerson() {
        // The answer holds a markdown link to the contact path with a #status fragment; the link
        // label is the status the chip shows.
        seedChat("Maya's status", "Maya is [Active](/contacts/0e000000-0000-4000-8000-000000000001#status) now.")
        open("/agent")
        phone.tap("History")
        phone.tap("Maya's status")
        phone.tap("Active")
        phone.tap("Customer")
        // The picked status is written to the contact row in lowercase.
        waitForStandIn { Tables.text(servers.running.tables.byId("contacts", "0e000000-0000-4000-8000-000000000001")!!["status"]) == "customer" }
    }

    @Test
    fun aPersonsChipInAnAnswerOpensTheirPage() {
        // A contact link without a fragment; the test expects its chip to open the contact page.
        seedChat("Who to call", "Call [Maya Chen](/contacts/0e000000-0000-4000-8000-000000000001) today.")
        open("/agent")
        phone.tap("History")
        phone.tap("Who to call")
        phone.tap("Maya Chen")
        // The job title proves the contact page opened.
        phone.waitFor("VP Operations")
    }

    @Test
    fun anEditedBriefLineStaysEditedAndARecalibrateAddsAVersion() {
        signIn()
        phone.longPress("Book the Bluefin pilot review")
        phone.tap("Edit")
        // The edit replaces the field's whole text; the first argument finds the field by the
        // line's current text.
        phone.type("Book the Bluefin pilot review", "Friday: Book the Bluefin pilot review")
        phone.tap("Save")
        val edited = "Friday: Book the Bluefin pilot review"
        // Polls the stored to-dos for the new title, so the save reached the server before the
        // screen is checked.
        phone.waitUntil {
            servers.running.resources.store[briefKey]!!.jsonObject["brief"]!!.jsonObject["payload"]!!.jsonObject["todos"]!!.jsonArray
                .any { Tables.text(it.jsonObject["title"]) == edited }
        }
        phone.waitFor(edited)
        phone.tap("Recalibrate")
        // Versions sit under the brief key plus /versions; the as? cast and the ?. chain give null
        // until that array exists, so the poll keeps waiting instead of throwing. The first
        // entry's revision must read 2.
        phone.waitUntil { Tables.text((servers.running.resources.store["$briefKey/versions"] as? JsonArray)?.first()?.jsonObject?.get("revision")) == "2" }
        phone.tap("Previous versions of your daily brief")
        phone.waitFor("Latest · Revision 2")
        // The latest version still carries the edited title after recalibrating.
        phone.waitFor(edited)
    }

    @Test
    fun theSeededEarlierBriefsAreAmongThePreviousVersions() {
        signIn()
        phone.tap("Previous versions of your daily brief")
        // Both headlines belong to seeded earlier versions, not to the current brief.
        phone.waitFor("Bluefin's pilot needs a date before the week is out.")
        phone.waitFor("Harbor Health wants a rollout plan.")
    }

    /** Changes the stored brief's payload (and its refs) as the agent would have written it. */
    private fun rewriteBrief(payload: (JsonObject) -> JsonObject, refs: JsonObject? = null) {
        val stored = servers.running.resources.store[briefKey]!!.jsonObject
        val brief = stored["brief"]!!.jsonObject
        val next = JsonObject(stored + ("brief" to JsonObject(brief + ("payload" to payload(brief["payload"]!!.jsonObject)))))
        // refs is written beside brief only when given; with null the stored refs stay as they
        // were.
        servers.running.resources.store[briefKey] = if (refs == null) next else JsonObject(next + ("refs" to refs))
    }

    @Test
    fun pullingTheBriefDownReadsItAndTheThreadsWaitingOnYouAgain() {
        signIn()
        phone.waitFor("Northwind's renewal is the deal to move today.")
        // Changes the server's headline only; the screen keeps the old one until a reload.
        rewriteBrief({ JsonObject(it + ("headline" to JsonPrimitive("Bluefin's pilot date is the one to set today."))) })
        // Replaces the inbox feed with one new thread, which the pull must fetch along with the
        // brief.
        put("/api/inbox/feed", """{"conversations":[{"id":"w9","channel":"email","conversation_ref":"r9","contact_name":"Priya Raman","snippet":"Could we pick a pilot date?","last_message_at":"2025-01-08T09:00:00Z"}]}""")
        // A 300-pixel drag down on the old headline starts the pull to refresh.
        phone.swipe("Northwind's renewal is the deal to move today.", "down", 300f)
        // The headline the finger drags up scrolls out of the list.
        phone.swipe("Bluefin's pilot date is the one to set today.", "up", 600f)
        // The new thread's snippet appearing proves the feed was read again along with the brief.
        phone.waitFor("Could we pick a pilot date?")
    }

    @Test
    fun theHeadlineShowsTheFaceOfEachPersonAndCompanyItNames() {
        // The headline names one person and one company, and refs lists each under its id.
        rewriteBrief(
            { JsonObject(it + ("headline" to JsonPrimitive("Zed Quill wants Xylo Works on the renewal."))) },
            Json.parseToJsonElement("""{"people":{"p9":{"id":"p9","name":"Zed Quill"}},"companies":{"c9":{"id":"c9","name":"Xylo Works"}}}""").jsonObject,
        )
        signIn()
        phone.waitFor("Xylo Works on the renewal.")
        // The expected initials: two letters for the two-word person, one for the company.
        phone.waitUntil { phone.texts().containsAll(listOf("ZQ", "X")) }
    }

    /** A to-do the brief can't read (it has no id) is left out, and the rest of the list shows. */
    @Test
    fun anUnreadableToDoIsLeftOutOfTheBrief() {
        // Appends an entry with a title and no id to the stored to-dos.
        rewriteBrief({ JsonObject(it + ("todos" to JsonArray(it["todos"]!!.jsonArray + Json.parseToJsonElement("""{"title":"A to-do without an id"}""")))) })
        signIn()
        // A normal to-do appearing proves the list drew, so the absence check below is not made
        // too early.
        phone.waitFor("Send the renewal proposal to Maya")
        assertFalse(phone.texts().any { "A to-do without an id" in it })
    }

    /** The threads waiting on a reply list newest first, one without a date last. */
    @Test
    fun theThreadsWaitingOnYouListNewestFirst() {
        // Three threads out of order: one older, one with no last_message_at, one newer.
        put("/api/inbox/feed", """{"conversations":[
            {"id":"w1","channel":"email","conversation_ref":"r1","contact_name":"Old Thread","snippet":"From last week","last_message_at":"2025-01-01T09:00:00Z"},
            {"id":"w2","channel":"email","conversation_ref":"r2","contact_name":"Undated Thread","snippet":"No date on this one"},
            {"id":"w3","channel":"email","conversation_ref":"r3","contact_name":"New Thread","snippet":"From this morning","last_message_at":"2025-01-08T09:00:00Z"}]}""")
        signIn()
        phone.waitFor("TOP TO-DOS")
        // Scrolls the list until the undated thread, expected last, is composed, so all three
        // snippets are among the texts.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("No date on this one"))
        val texts = phone.texts()
        // Screen positions of the three snippets in the expected order; a missing one gives -1.
        val order = listOf("From this morning", "From last week", "No date on this one").map { texts.indexOf(it) }
        // Equal to its sorted copy means the positions ascend. A missing snippet's -1 would sort
        // to the front, so with the next check requiring the first to be at least 0, all three
        // must be present and in order.
        assertEquals(texts.toString(), order.sorted(), order)
        assertTrue(texts.toString(), order.first() >= 0)
    }

    @Test
    fun aConversationWaitingOnYouOpensItsThread() {
        signIn()
        phone.waitFor("TOP TO-DOS")
        // Down the brief to the conversations waiting on a reply.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Can you send the updated pricing?"))
        phone.tap("Can you send the updated pricing?")
        // The thread's full message, longer than the snippet, proves the conversation opened.
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
    }

    @Test
    fun aToDoAddedToMyToDosBecomesATask() {
        signIn()
        phone.longPress("Send the renewal proposal to Maya")
        phone.tap("Add to my to-dos")
        phone.waitFor("Added to your to-dos")
        // Read right after the confirmation; single fails when the task was not stored or stored
        // twice.
        val task = (servers.running.resources.store["api.example/api/tasks"] as JsonArray).map { it.jsonObject }
            .single { Tables.text(it["title"]) == "Send the renewal proposal to Maya" }
        // The task carries the seeded owner id and the deal id of that to-do's line.
        assertEquals("0a1b2c3d-0000-4000-8000-000000000001", Tables.text(task["owner_id"]))
        assertEquals("0f000000-0000-4000-8000-000000000001", Tables.text(task["deal_id"]))
    }

    @Test
    fun theTeamBriefCountsEachMembersOpenWork() {
        signIn()
        phone.waitFor("Northwind's renewal is the deal to move today.")
        phone.tap("Me")
        // The scope switcher, opened from Me, offers the team view.
        phone.tap("My team")
        phone.waitFor("Alex Kim")
        // Counts the seeded deals owned by that id, so the expected text follows the seed instead
        // of a fixed number.
        val deals = servers.running.tables.rows("deals").count { Tables.text(it["owner_id"]) == "0a1b2c3d-0000-4000-8000-000000000001" }
        // Sam owns two open tasks (the third is complete) and the seeded deals.
        phone.waitUntil { phone.texts().any { it.startsWith("2 open tasks · $deals open deals") } }
    }

    @Test
    fun anotherMembersBriefIsPickedFromTheSwitcher() {
        signIn()
        phone.waitFor("Northwind's renewal is the deal to move today.")
        phone.tap("Me")
        phone.tap("Alex Kim")
        // Polls the log for a team-brief request of kind personal that names the second member's
        // id.
        phone.waitUntil { servers.running.log.any { "/api/home/brief/team" in it && "\"kind\":\"personal\"" in it && "0a1b2c3d-0000-4000-8000-000000000002" in it } }
        // The brief of Alex alone: one member's load of work.
        phone.waitUntil { phone.texts().count { "open task" in it } == 1 }
    }

    @Test
    fun aGoalSetFromTheBriefIsInGoals() {
        signIn()
        phone.tap("Set a goal")
        phone.tap("New goal")
        phone.tap("Pick a metric")
        phone.tap("Deals won")
        phone.type("e.g. 50", "4")
        phone.tap("Save goal")
        // No deal is won yet, so the new goal reads 0 of its target 4.
        phone.waitFor("0 of 4")
    }

    @Test
    fun thePipelineReportCountsTheDealsAndTheirWinRate() {
        val now = java.time.Instant.now().toString()
        // Index 0 and 1 give ids ending 0100 and 0101: one won and one lost deal of 5000 each,
        // closed now so inside the period.
        listOf("closed_won", "closed_lost").forEachIndexed { i, stage ->
            servers.running.tables.rows("deals") += row(
                "id" to "0f000000-0000-4000-8000-00000000010$i", "name" to "Closed $i", "stage" to stage, "amount" to 5000,
                "owner_id" to "0a1b2c3d-0000-4000-8000-000000000001", "created_at" to "2025-01-01T00:00:00Z", "closed_at" to now, "updated_at" to now,
            )
        }
        open("/reports?tab=pipeline")
        phone.waitFor("OPEN DEALS")
        // One won of two closed deals: 1 / (1 + 1) = 50%.
        phone.waitFor("50%")
        // Open deals are all stages other than the two closed ones, counted from the table so the
        // check follows the seed.
        val open = servers.running.tables.rows("deals").count { Tables.text(it["stage"]) !in setOf("closed_won", "closed_lost") }
        assertTrue(phone.texts().toString(), "$open" in phone.texts())
        // The overview's revenue as TCV: the won deal's amount.
        phone.tap("Overview")
        phone.tap("MRR")
        phone.tap("TCV")
        // TCV should total the won deal's 5000, drawn as 5.0K.
        phone.waitFor("$5.0K")
    }

    @Test
    fun theRevenueReportSumsTheActiveSubscriptions() {
        // 40 seats at 99 a month, and 12 at 990 a year less 10 %: 3,960 + 891 a month.
        open("/reports?tab=revenue")
        phone.waitFor("MRR")
        // 3,960 + 891 = 4,851 a month, drawn as 4.9K; 891 is 990 × 12 × 0.9 / 12.
        phone.waitFor("$4.9K")
        // The yearly figure: 4,851 × 12 = 58,212, drawn as 58.2K.
        phone.waitFor("$58.2K")
        phone.waitFor("SUBSCRIPTIONS")
        // Each recent payment names its company (both of Northwind's).
        phone.waitFor("Northwind Trading")
    }

    @Test
    fun theCallsReportCountsTheDialsAndWhoTheyReached() {
        // The seeded connected call to Maya, and a voicemail left for Priya today.
        servers.running.tables.rows("call_logs") += row("id" to "1a000000-0000-4000-8000-000000000009", "direction" to "outbound",
            "contact_id" to "0e000000-0000-4000-8000-000000000003", "duration" to 20, "disposition" to "voicemail",
            "created_at" to java.time.Instant.now().toString())
        // A workspace goal of four calls badges the total: two made this month.
        put("/api/goals", """[{"id":"g-1","name":"Calls","metric_key":"calls_made","target":4,"period":"monthly","scope":"workspace"}]""")
        open("/reports?tab=calls")
        phone.waitFor("Companies Reached")
        // Two calls of a target of four: 2 / 4 = 50% of goal.
        phone.waitFor("50% of goal")
        phone.waitFor("Connected")
        // The test expects the count 2 in at least three texts of the report; the list goes into
        // the failure message.
        assertTrue(phone.texts().toString(), phone.texts().count { it == "2" } >= 3)
    }

    @Test
    fun theOutreachReportCountsWhatWentOutAndEachSequencesEnrolments() {
        // One outbound message in the seeded conversation, sent now so it falls inside the period.
        servers.running.tables.rows("linkedin_messages") += row("id" to "lm-9", "conversation_id" to "1b000000-0000-4000-8000-000000000001",
            "content" to "Here is the deck", "is_outbound" to true, "sent_at" to java.time.Instant.now().toString())
        // A completed enrolment in the sequence the first wait finds by its name.
        servers.running.tables.rows("sequence_enrollments") += row("id" to "se-1", "sequence_id" to "1e000000-0000-4000-8000-000000000010",
            "contact_id" to "0e000000-0000-4000-8000-000000000001", "status" to "completed")
        open("/reports?tab=outreach")
        phone.waitFor("Customer onboarding")
        phone.waitFor("LinkedIn DMs")
        val texts = phone.texts()
        // The entered message and the seeded call, each shown under its card's label.
        assertEquals(texts.toString(), "1", texts[texts.indexOf("LinkedIn DMs") + 1])
        assertEquals(texts.toString(), "1", texts[texts.indexOf("Calls Made") + 1])
    }

    @Test
    fun outreachListsTheSequencesByName() {
        // Ids end 0090 and 0091; both sequences are active.
        listOf("Win-back", "Account expansion").forEachIndexed { i, name ->
            servers.running.tables.rows("sequences") += row("id" to "1e000000-0000-4000-8000-00000000009$i", "name" to name, "status" to "active")
        }
        open("/reports?tab=outreach")
        phone.waitFor("Win-back")
        val names = setOf("Win-back", "Account expansion", "Customer onboarding")
        // filter keeps screen order, so the expected list is the three names in alphabetical
        // order.
        assertEquals(listOf("Account expansion", "Customer onboarding", "Win-back"), phone.texts().filter { it in names })
    }

    @Test
    fun websiteAnalyticsCountTheVisitorsSeen() {
        val now = java.time.Instant.now().toString()
        // The first visitor has a contact_id, 2 sessions and 5 page views.
        servers.running.tables.rows("website_visitors") += row("id" to "w1", "contact_id" to "0e000000-0000-4000-8000-000000000001",
            "session_count" to 2, "page_view_count" to 5, "total_seconds" to 240, "last_seen_at" to now, "is_bot" to false)
        // The second has no contact_id, only a resolved_company_id, with 2 sessions and 1 page
        // view.
        servers.running.tables.rows("website_visitors") += row("id" to "w2", "session_count" to 2, "page_view_count" to 1,
            "total_seconds" to 20, "last_seen_at" to now, "is_bot" to false, "resolved_company_id" to "0d000000-0000-4000-8000-000000000001")
        open("/website-visitors?tab=analytics")
        phone.waitFor("BOUNCE RATE")
        // One of the two visitors has a single page view: 1 / 2 gives 50.0%.
        phone.waitFor("50.0%")
        // Six page views over four sessions: (5 + 1) / (2 + 2) = 1.5, the figure the test expects.
        phone.waitFor("1.5")
        // The visitors tab names each one by its person, or else the company its visit resolved to.
        phone.tap("Visitors")
        phone.waitFor("Maya Chen")
        phone.waitFor("Northwind Trading")
    }

    @Test
    fun websiteAnalyticsNameTheHostsVisitorsCameFrom() {
        val now = java.time.Instant.now().toString()
        // Three referrer URLs: two on one host, with and without a www prefix, and one on another;
        // i gives ids wr0 to wr2.
        listOf("https://www.google.com/search?q=crm", "https://google.com/", "https://news.ycombinator.com/item").forEachIndexed { i, ref ->
            servers.running.tables.rows("website_visitors") += row("id" to "wr$i", "session_count" to 1, "page_view_count" to 1,
                "last_referrer" to ref, "last_seen_at" to now, "is_bot" to false)
        }
        open("/website-visitors?tab=analytics")
        phone.waitFor("TOP REFERRERS")
        val texts = phone.texts()
        // Each host's visitors follow its name, the most first.
        assertEquals(texts.toString(), "2", texts[texts.indexOf("google.com") + 1])
        assertEquals(texts.toString(), "1", texts[texts.indexOf("news.ycombinator.com") + 1])
        // The host with more visitors must come first.
        assertTrue(texts.toString(), texts.indexOf("google.com") < texts.indexOf("news.ycombinator.com"))
    }

    @Test
    fun teamActivityListsAMembersRecordEdits() {
        // An update by the second member, logged now so it falls inside the page's period.
        servers.running.tables.rows("activity_logs") += row("id" to "al1", "entity_type" to "ticket", "action" to "updated",
            "actor_id" to "0a1b2c3d-0000-4000-8000-000000000002", "created_at" to java.time.Instant.now().toString())
        open("/team-activity?user=0a1b2c3d-0000-4000-8000-000000000002")
        phone.waitFor("Alex Kim")
        phone.waitFor("Updated ticket")
        // Another teammate picked in the same period shows theirs, not Alex's.
        phone.tap("Alex Kim")
        phone.tap("Sam Rivera")
        // waitUntil allows the reload after switching to finish before the entry must be gone.
        phone.waitUntil { "Updated ticket" !in phone.texts() }
    }

    @Test
    fun theTeamReportShowsEachActiveMembersOutreach() {
        // The active member's totals 12 and 3 give 15; the second member is inactive with zeros.
        put("/api/reports/team", """{"grain":"week","range":{"label":"This month"},
            "columns":[{"key":"emails_sent","label":"Emails","group":"email","effort":true},{"key":"dms","label":"DMs","group":"linkedin","effort":true}],
            "buckets":[{"start":"2025-01-06"}],
            "members":[{"user_id":"u1","name":"Sam Rivera","active":true,"totals":[12,3],"values":[[12,3]]},
                       {"user_id":"u2","name":"Idle Ian","active":false,"totals":[0,0],"values":[[0,0]]}]}""", "app.example")
        open("/reports?tab=team")
        phone.waitFor("Activity by member")
        val texts = phone.texts()
        // The active member's row shows 12 + 3 = 15, and the inactive one appears in no text.
        assertTrue(texts.toString(), "Sam Rivera · 15" in texts && texts.none { "Idle Ian" in it })
        phone.waitFor("1 member with no activity in this window is hidden.")
    }

    @Test
    fun aNewGoalIsSavedForTheSignedInUser() {
        // Only one metric on offer, so the picker's one entry is the one tapped.
        put("/api/goals/metrics", """[{"key":"meetings_booked","label":"Meetings booked","category":"outreach","unit":"count"}]""", "app.example")
        open("/goals")
        phone.tap("New goal")
        phone.tap("Pick a metric")
        phone.tap("Meetings booked")
        phone.type("e.g. 50", "12")
        phone.tap("Save goal")
        // A lambda, so each poll reads the store again; it gives null until the first goal is
        // written.
        val goals = { servers.running.resources.store["api.example/api/goals"] as? JsonArray }
        phone.waitUntil { goals() != null }
        val goal = goals()!!.single().jsonObject
        assertEquals("meetings_booked", Tables.text(goal["metric_key"]))
        // target compared as a number with zero delta, whether the app writes 12 or 12.0.
        assertEquals(12.0, Tables.text(goal["target"])!!.toDouble(), 0.0)
        assertEquals("0a1b2c3d-0000-4000-8000-000000000001", Tables.text(goal["scope_id"]))
        phone.waitFor("Sam Rivera · Monthly")
    }

    @Test
    fun goalsLoadAgainForThePeriodPicked() {
        // A call a day ago counts toward the year's goal (but in the year's first hours), never the day's.
        val call = java.time.Instant.now().minus(25, java.time.temporal.ChronoUnit.HOURS)
        // Start of the current year in UTC; the call counts toward the yearly goal only when it
        // falls at or after it. Example: in the year's first 25 hours the call lands in the
        // previous year and 0 of 10 is expected.
        val yearStart = java.time.LocalDate.now(java.time.ZoneOffset.UTC).withDayOfYear(1).atStartOfDay().toInstant(java.time.ZoneOffset.UTC)
        servers.running.tables.rows("call_logs") += row("id" to "cl-goal", "user_id" to "u-goal", "created_at" to call.toString())
        put("/api/goals", """[{"id":"g-calls","name":"Calls for the period","metric_key":"calls_made","target":10,"scope":"user","scope_id":"u-goal"}]""")
        open("/goals?tab=all")
        // The period chip reads its current choice, Monthly, before Daily is picked; later it
        // reads Daily.
        phone.tap("Monthly")
        phone.tap("Daily")
        phone.waitFor("0 of 10")
        phone.tap("Daily")
        phone.tap("Yearly")
        phone.waitFor(if (call >= yearStart) "1 of 10" else "0 of 10")
    }

    @Test
    fun aReportFigureOpensThePeopleBehindIt() {
        // The month's one outbound call (seeded) went to Maya Chen: the figure's sheet lists her, and a tap opens her.
        val called = servers.running.tables.rows("call_logs").filter { Tables.text(it["direction"]) == "outbound" }.map { Tables.text(it["contact_id"]) }
        assertEquals(listOf("0e000000-0000-4000-8000-000000000001"), called)
        open("/reports?tab=overview")
        // Tapping the figure opens its sheet of the people behind it.
        phone.tap("MESSAGES SENT")
        phone.waitFor("The people called in this period.")
        phone.waitFor("1 person")
        phone.tap("Maya Chen")
        phone.waitFor("maya@northwind.example")
    }

    @Test
    fun aNewReportIsSavedAndOpensAsATab() {
        open("/reports?tab=overview")
        // The strip's "+" follows the built-in tabs.
        listOf("Channels", "Outreach", "Team", "Timing", "Calls", "Pipeline", "Revenue").forEach { phone.swipe(it, "left") }
        phone.tap("New report")
        phone.type("Weekly sales review", "Board pack")
        phone.type("What this report is for, and who reads it.", "The numbers the board reads each Monday.")
        phone.tap("Create report")
        phone.waitFor("Board pack")
        // single asserts exactly one custom report was stored.
        val report = (servers.running.resources.store["api.example/api/reports/custom"] as JsonArray).single().jsonObject
        assertEquals("Board pack", Tables.text(report["name"]))
        assertEquals("The numbers the board reads each Monday.", Tables.text(report["description"]))
        // The page-tab:reports preference must hold the new report's id as the chosen tab.
        assertEquals(Tables.text(report["id"]), company.thetool.everything.EverythingApp.prefs.getString("page-tab:reports", null))
    }

    @Test
    fun anOutreachGoalBundleSavesAGoalForEachTarget() {
        open("/goals")
        phone.tap("Goal bundle")
        phone.tap("Outreach")
        phone.type("Target for Meetings booked", "8")
        phone.tap("Save goals")
        phone.waitFor("0 of 8")
        // A bundle goal stores its metric under metric, where the single-goal form stores
        // metric_key.
        val goal = (servers.running.resources.store["api.example/api/goals"] as JsonArray).single().jsonObject
        assertEquals("meetings_booked", Tables.text(goal["metric"]))
        assertEquals("user", Tables.text(goal["scope"]))
        assertEquals("0a1b2c3d-0000-4000-8000-000000000001", Tables.text(goal["scope_id"]))
        assertEquals("monthly", Tables.text(goal["period"]))
    }

    @Test
    fun goalsSortedByNameFollowTheNamesTheirCardsShow() {
        open("/goals")
        phone.tap("Goal bundle")
        phone.tap("Outreach")
        phone.type("Target for People added", "30")
        phone.type("Target for Meetings booked", "8")
        phone.tap("Save goals")
        phone.waitFor("0 of 30")
        val texts = phone.texts()
        // The targets are typed in reverse order; Meetings booked must be found and listed before
        // People added.
        assertTrue(texts.toString(), texts.indexOf("Meetings booked") in 0 until texts.indexOf("People added"))
    }

    @Test
    fun aSellingGoalBundleCountsTheDealsCreated() {
        // A deal created now by the seeded user counts as one created in the period, hence 1 of 4.
        servers.running.tables.rows("deals") += row("id" to "0f000000-0000-4000-8000-0000000000aa", "name" to "Quay expansion",
            "owner_id" to "0a1b2c3d-0000-4000-8000-000000000001", "created_at" to java.time.Instant.now().toString())
        open("/goals")
        phone.tap("Goal bundle")
        phone.tap("Selling")
        phone.type("Target for Deals created", "4")
        phone.tap("Save goals")
        phone.waitFor("1 of 4")
        // One of the bundle's goals edited on its own keeps its metric and takes the new target.
        phone.tap("Deals created")
        phone.tap("Edit")
        // The target field is found by its current text 4.
        phone.type("4", "2")
        phone.tap("Save goal")
        phone.waitFor("1 of 2")
    }

    @Test
    fun theOverviewLoadsEachCardOnItsOwn() {
        // Each card's read runs on its own: tasks, deals and the documents out for signature.
        open("/overview")
        phone.waitFor("Send renewal proposal to Maya")
        phone.waitFor("Northwind annual renewal")
        // Three waits, one for each card's content.
        phone.waitFor("Northwind order form")
    }

    @Test
    fun aContractRowOnTheOverviewOpensTheContractsPage() {
        open("/overview")
        phone.waitFor("Northwind order form")
        // Drags up 600 pixels from the Goals label to bring the contract row on screen.
        phone.swipe("Goals", "up", 600f)
        phone.tap("Northwind order form")
        phone.waitFor("Recipients (1)")
    }

    @Test
    fun aScheduleRowOnTheOverviewOpensTheCalendar() {
        // Ten minutes ahead, so the event is upcoming when the overview loads.
        val start = java.time.Instant.now().plusSeconds(600).toString()
        put("/api/calendar/events", """[{"id":"ev-o","status":"confirmed","summary":"Pipeline review","start":{"dateTime":"$start"}}]""")
        open("/overview")
        phone.tap("Pipeline review")
        phone.waitFor("Pick a month")
    }

    @Test
    fun theOverviewHeaderSwitchesCustomizingOnAndOff() {
        open("/overview")
        phone.tap("Customize")
        // HIDDEN shows only while customizing.
        phone.waitFor("HIDDEN")
        phone.tap("Done")
        phone.waitUntil { "HIDDEN" !in phone.texts() }
        phone.waitFor("Customize")
    }

    /** A LinkedIn message sent to Liam Ortiz (the seeded conversation) at [at], ours when [outbound]. */
    private fun linkedInMessage(id: String, at: java.time.Instant, outbound: Boolean) {
        servers.running.tables.rows("linkedin_messages") += row("id" to id, "conversation_id" to "1b000000-0000-4000-8000-000000000001",
            "content" to "About the deck", "is_outbound" to outbound, "sent_at" to at.toString())
    }

    @Test
    fun theTimingReportCountsTheSendsAndTheRepliesTheyDrew() {
        // Sent two minutes ago and answered a minute later, both inside the period.
        val sent = java.time.Instant.now().minusSeconds(120)
        linkedInMessage("lm-1", sent, outbound = true)
        linkedInMessage("lm-2", sent.plusSeconds(60), outbound = false)
        open("/reports?tab=timing")
        phone.waitFor("Best time to send")
        val texts = phone.texts()
        // Liam is in Seattle: the send is counted in his time, and it was answered.
        assertEquals(texts.toString(), "1", texts[texts.indexOf("SENDS") + 1])
        assertEquals(texts.toString(), "100%", texts[texts.indexOf("REPLY RATE") + 1])
    }

    @Test
    fun theTeamReportNamesThePeriodNobodyWasActiveIn() {
        open("/reports?tab=team")
        phone.waitFor("No LinkedIn or email activity in this month.")
    }

    @Test
    fun theTeamReportCountsEachMembersMailAndLinkedInAndNamesItsSort() {
        // Sam's own LinkedIn conversation, with a message of his to Liam today.
        val convos = servers.running.tables.rows("linkedin_conversations")
        // Marks the seeded conversation as synced by the signed-in user's id, so its messages
        // count as theirs.
        convos[0] = JsonObject(convos[0] + ("synced_by" to JsonPrimitive("0a1b2c3d-0000-4000-8000-000000000001")))
        linkedInMessage("lm-1", java.time.Instant.now(), outbound = true)
        open("/inbox")
        phone.tap("Maya Chen")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
        // The reply field is found by its placeholder text.
        phone.type("Maya", "Pricing attached.")
        phone.tap("Send reply")
        phone.waitFor("Pricing attached.")
        phone.open("/reports?tab=team")
        phone.waitFor("Sort: Member")
        val texts = phone.texts()
        // The member's name, then label-value pairs: one email from the reply and one message from
        // the added row.
        val row = listOf("Sam Rivera", "Calls", "0", "Tasks done", "0", "Deals won", "0", "Emails sent", "1", "Messages sent", "1")
        // Reads the same number of texts straight after the sort label.
        assertEquals(texts.toString(), row, texts.subList(texts.indexOf("Sort: Member") + 1, texts.indexOf("Sort: Member") + 1 + row.size))
    }

    @Test
    fun theChannelsReportCountsThePeopleReachedAndTheirDeals() {
        open("/reports?tab=channels")
        // Opened before any message this month, so the empty state shows.
        phone.waitFor("No channels yet.")
        // A message to Liam Ortiz, whose deal is the Northwind renewal.
        linkedInMessage("lm-1", java.time.Instant.now(), outbound = true)
        // Clears InsightCache and leaves the tab, so reopening channels reads the new message.
        InsightCache.clear()
        phone.open("/reports?tab=overview")
        phone.open("/reports?tab=channels")
        phone.waitFor("Channel scoreboard")
        phone.waitUntil { "LinkedIn" in phone.texts() }
        val texts = phone.texts()
        // The three texts after the channel label: people 1, deals 1, won 0.
        assertEquals(texts.toString(), listOf("1", "1", "0"), texts.subList(texts.indexOf("LinkedIn") + 1, texts.indexOf("LinkedIn") + 4))
    }

    /** Picks [day] (in January 2025) in the date dialog the chip [chip] opens; the dialog starts in this month. */
    private fun pickInJanuary2025(chip: String, day: String) {
        phone.tap(chip)
        phone.tap("Switch to selecting a year")
        phone.tap("2025")
        // After the year is picked the dialog still shows the current month, so monthValue − 1
        // taps back reach the first month. Example: in the fourth month, three taps.
        repeat(java.time.LocalDate.now().monthValue - 1) { phone.tap("Change to previous month") }
        // The day button is matched by its full spoken label.
        phone.tap(day)
        phone.tap("Done")
    }

    @Test
    fun aCustomRangeStartsFromTheLastSevenDaysChosen() {
        open("/reports?tab=overview")
        phone.tap("This month")
        phone.tap("Last 7 days")
        // The chip now reads Last 7 days and opens the range menu again.
        phone.tap("Last 7 days")
        phone.tap("Custom range…")
        // Today minus six days starts a seven-day range that includes today, formatted in US
        // English as the field shows it.
        phone.waitFor(java.time.LocalDate.now().minusDays(6).format(java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy", java.util.Locale.US)))
    }

    @Test
    fun aCustomRangeReadsTheSeededJanuaryInTimingAndChannels() {
        open("/reports?tab=channels")
        phone.tap("This month")
        phone.tap("Custom range…")
        pickInJanuary2025("From", "Wednesday, January 1, 2025")
        pickInJanuary2025("To", "Friday, January 31, 2025")
        phone.tap("Apply")
        // The chip names the applied range.
        phone.waitFor("1-31 Jan 2025")
        // The seed's mail with two people on record and its LinkedIn conversation with Liam Ortiz, each with a deal.
        phone.waitFor("Channel scoreboard")
        // Email appears twice once the scoreboard has loaded: in the chart's legend and in the
        // scoreboard row.
        phone.waitUntil { phone.texts().count { it == "Email" } == 2 }
        val texts = phone.texts()
        // The scoreboard's rows (after the pipeline chart's legend): people, deals, won.
        fun row(channel: String) = texts.lastIndexOf(channel).let { texts.subList(it + 1, it + 4) }
        assertEquals(texts.toString(), listOf("1", "1", "0"), row("LinkedIn"))
        assertEquals(texts.toString(), listOf("2", "2", "0"), row("Email"))
        // Timing counts the seed's one mail sent by us that month.
        phone.tap("Timing")
        // One send of one used: 100%.
        phone.waitFor("Built from 1 of 1 sends (100%) in this period")
    }

    @Test
    fun anAdsCampaignIsPausedAndStaysPaused() {
        // An ads report with one enabled campaign of 50 clicks and 1000 impressions.
        put("/api/google-ads/report", """{"account":{"customerId":"123-456","name":"Everything Ads","currencyCode":"USD"},
            "totals":{"costUsd":60,"clicks":50,"impressions":1000,"conversions":3},"daily":[],"searchTerms":[],
            "campaigns":[{"campaignId":"c1","campaignName":"Brand search","status":"ENABLED","impressions":1000,"clicks":50,
            "ctr":0.05,"averageCpcUsd":1.2,"costUsd":60,"conversions":3}]}""")
        // Write access on, so the Pause action is offered.
        put("/api/google-ads/status", """{"writeEnabled":true,"canManageWrite":true}""")
        open("/reports?tab=ads")
        phone.tap("Pause")
        phone.waitFor("Paused Brand search")
        // A lambda that reads the stored report on each call, so the poll sees the status written
        // after Pause.
        val campaign = { ((servers.running.resources.store["api.example/api/google-ads/report"] as JsonObject)["campaigns"] as JsonArray).single().jsonObject }
        waitForStandIn { Tables.text(campaign()["status"]) == "PAUSED" }
        // Still paused when the report loads again.
        InsightCache.clear()
        phone.open("/reports?tab=overview")
        phone.open("/reports?tab=ads")
        phone.waitFor("Resume")
    }

    @Test
    fun theTimingReportSaysWhenNoSlotHasEnoughSends() {
        open("/reports?tab=timing")
        phone.waitFor("Best time to send")
        // The expected text names the minimum of 5 sends per slot.
        phone.waitFor("Not enough sends in this period to call a best time. Picks need at least 5 sends in a slot; try a longer period.")
    }

    @Test
    fun theSalesFunnelOpensThePeopleMetInTheMonthsMeetings() {
        val now = java.time.Instant.now().toString()
        // A meeting created and starting now with one attendee email.
        put("/api/calendar/events", """[{"id":"ev-funnel","summary":"Renewal review","created":"$now","start":{"dateTime":"$now"},
            "attendees":[{"email":"maya@northwind.example"}]}]""")
        // A lead created now: the deal created in the period.
        servers.running.tables.rows("deals") += row("id" to "0f000000-0000-4000-8000-000000000109", "name" to "New this month", "stage" to "lead", "created_at" to now)
        open("/reports?tab=overview")
        phone.waitFor("Sales funnel")
        // The deal made this month counts as created, one for the one meeting.
        phone.texts().let { t -> assertEquals(listOf("100%", "1"), t.drop(t.indexOf("Deals Created") + 1).take(2)) }
        phone.tap("Meetings Booked")
        phone.waitFor("The people met in the meetings booked in this period.")
        phone.waitFor("Maya Chen")
    }

    @Test
    fun theCallsReportFiltersByACompanyPickedAndCleared() {
        // Guards the seed: the company to pick exists.
        val names = servers.running.tables.rows("companies").mapNotNull { Tables.text(it["name"]) }
        assertTrue(names.toString(), "Northwind Trading" in names)
        open("/reports?tab=calls")
        phone.tap("All companies")
        phone.waitFor("Search companies...")
        phone.tap("Northwind Trading")
        // The picker closes and the chip shows the picked company.
        phone.waitUntil { "Search companies..." !in phone.texts() && "Northwind Trading" in phone.texts() }
        // The chip, now naming the company, reopens the picker, which offers Clear filter.
        phone.tap("Northwind Trading")
        phone.tap("Clear filter")
        phone.waitFor("All companies")
    }

    @Test
    fun aReportScopedToAMemberNamesThemAndCountsTheirReach() {
        // A member list with only the signed-in user, offered by the scope picker.
        put("/api/workspace/members", """[{"user_id":"0a1b2c3d-0000-4000-8000-000000000001","profile":{"full_name":"Sam Rivera"}}]""")
        // A team picked counts its members' records: Alex's open deal of the three.
        servers.running.tables.rows("teams") += row("id" to "7e000000-0000-4000-8000-000000000009", "workspace_id" to "0b000000-0000-4000-8000-000000000001", "name" to "Harbor crew")
        // Adds only the second member to the team, so picking it counts that member's deals.
        servers.running.tables.rows("team_members") += row("team_id" to "7e000000-0000-4000-8000-000000000009", "user_id" to "0a1b2c3d-0000-4000-8000-000000000002")
        open("/reports?tab=overview")
        phone.waitFor("MESSAGES SENT")
        phone.tap("Everyone")
        phone.tap("Sam Rivera")
        phone.waitFor("PEOPLE REACHED")
        phone.waitFor("Sam Rivera")
        phone.tap("Pipeline")
        phone.tap("Sam Rivera")
        phone.tap("Harbor crew")
        // That member's one open deal, 90,000, drawn as 90.0K.
        phone.waitFor("\$90.0K")
        // The value right after OPEN DEALS must be 1.
        assertEquals(listOf("OPEN DEALS", "1"), phone.texts().dropWhile { it != "OPEN DEALS" }.take(2))
    }

    @Test
    fun theOverviewDealsCardFiltersByStageAndOwner() {
        // Guards the seed: only one deal is in the qualified stage.
        val qualified = servers.running.tables.rows("deals").filter { Tables.text(it["stage"]) == "qualified" }.map { Tables.text(it["name"]) }
        assertEquals(listOf("Bluefin pilot"), qualified)
        open("/overview")
        phone.waitFor("Northwind annual renewal")
        // The card's chips sit low on the page: scroll them clear of the tab bar first.
        rule.onNode(hasText("Goals")).performTouchInput { swipe(center, center.copy(y = center.y - 600f)) }
        rule.waitForIdle()
        // Filtering by Qualified hides deals of other stages.
        phone.tap("Qualified")
        phone.waitUntil { "Northwind annual renewal" !in phone.texts() }
        phone.waitFor("Bluefin pilot")
        phone.tap("Qualified")
        // The owner filter then narrows to the other member's deals.
        phone.tap("Alex Kim")
        phone.waitFor("Harbor Health rollout")
        phone.waitUntil { "Bluefin pilot" !in phone.texts() }
    }

    @Test
    fun theOverviewListsThisWeeksStripePaymentsAndSubscriptions() {
        val now = java.time.Instant.now().toString()
        // Amounts 12500 and 4900 are expected on screen as $125 and $49.
        servers.running.tables.rows("stripe_payments") += row("id" to "26000000-0000-4000-8000-000000000009",
            "company_id" to "0d000000-0000-4000-8000-000000000001", "amount" to 12500, "currency" to "usd", "status" to "succeeded", "paid_at" to now)
        servers.running.tables.rows("stripe_subscriptions") += row("id" to "25000000-0000-4000-8000-000000000009",
            "company_id" to "0d000000-0000-4000-8000-000000000002", "amount" to 4900, "currency" to "usd", "status" to "active",
            "interval" to "month", "product_name" to "Everything Starter", "created_at" to now)
        open("/overview")
        phone.waitFor("Everything Starter")
        phone.waitFor("$49")
        phone.waitFor("$125")
    }

    @Test
    fun aTaskTickedOnTheOverviewIsCompleted() {
        open("/overview")
        // The checkbox is reached by its label, Complete followed by the task title.
        phone.tap("Complete Send renewal proposal to Maya")
        // A lambda, so each poll reads the stored task again.
        val task = { (servers.running.resources.store["api.example/api/tasks"] as JsonArray).map { it.jsonObject }
            .single { Tables.text(it["title"]) == "Send renewal proposal to Maya" } }
        phone.waitUntil { Tables.text(task()["status"]) == "complete" }
        phone.waitFor("complete")
    }

    @Test
    fun aGoalKeptByHandShowsWhereItStandsInItsUnit() {
        open("/goals")
        phone.tap("New goal")
        phone.tap("Pick a metric")
        phone.tap("Tracked by hand")
        phone.type("e.g. 50", "5000")
        phone.tap("Count")
        // Switches the unit from Count to Currency; the field for the current value is found by
        // its text 0.
        phone.tap("Currency")
        phone.type("0", "1200")
        phone.tap("Save goal")
        val goal = { (servers.running.resources.store["api.example/api/goals"] as JsonArray).single().jsonObject }
        // manual_value is stored as a double, so its text reads 1200.0.
        phone.waitUntil { Tables.text(goal()["unit"]) == "currency" && Tables.text(goal()["manual_value"]) == "1200.0" }
        // 1,200 of 5,000 in thousands with one decimal.
        phone.waitFor("\$1.2K of \$5.0K")
        // Still in its unit when Goals opens again.
        phone.open("/overview")
        phone.open("/goals")
        phone.waitFor("\$1.2K of \$5.0K")
    }

    @Test
    fun aGoalSetForTheWorkspaceCountsTheSequencePicked() {
        open("/goals")
        phone.tap("New goal")
        phone.tap("Pick a metric")
        phone.tap("Deals won")
        phone.type("e.g. 50", "3")
        phone.tap("Person")
        // The scope switches from Person to Workspace, which offers the sequence filter.
        phone.tap("Workspace")
        phone.tap("Any sequence")
        phone.tap("Customer onboarding")
        phone.tap("Save goal")
        phone.tap("Workspace")
        phone.waitFor("0 of 3")
        val goal = (servers.running.resources.store["api.example/api/goals"] as JsonArray).single().jsonObject
        assertEquals("workspace", Tables.text(goal["scope"]))
        // A workspace goal stores no scope_id.
        assertEquals(null, Tables.text(goal["scope_id"]))
        // The picked sequence is stored under filters.sequence_id.
        assertEquals("1e000000-0000-4000-8000-000000000010", Tables.text(goal["filters"]!!.jsonObject["sequence_id"]))
    }

    @Test
    fun aSavedReportIsDeletedFromItsMenu() {
        open("/reports?tab=overview")
        listOf("Channels", "Outreach", "Team", "Timing", "Calls", "Pipeline", "Revenue").forEach { phone.swipe(it, "left") }
        phone.tap("New report")
        phone.type("Weekly sales review", "Board pack")
        phone.tap("Create report")
        // A lambda counting stored reports on each call.
        val reports = { (servers.running.resources.store["api.example/api/reports/custom"] as JsonArray).size }
        phone.waitUntil { reports() == 1 }
        phone.tap("Report")
        phone.tap("Delete report")
        phone.waitUntil { reports() == 0 }
        // After deletion the overview tab shows again, known by its WIN RATE figure.
        phone.waitFor("WIN RATE")
        assertTrue("Board pack" !in phone.texts())
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // a tile's label measured as drawn
    fun aWidgetAddedToASavedReportIsStoredDuplicatedAndDeleted() {
        val report = "7c000000-0000-4000-8000-000000000001"
        put("/api/reports/custom", """[{"id":"$report","name":"Board pack"}]""")
        // Two untitled widgets on one metric: a tile each, told apart by their ranges.
        val untitled = { range: String -> """{"viz":"number","config":{"metrics":[{"key":"deals_created"}],"breakdown":"none","range":"$range"}}""" }
        // Two Me widgets on one metric too: their tiles' first drawn lines, and their cards, tell them apart (and from the Workspace ones).
        val mine = { range: String -> untitled(range).replace("deals_created", "tasks_completed").replace("none\"", "none\",\"scope\":{\"type\":\"me\"}") }
        // Five widgets: deals_created over 30d and last_month, pipeline_value over 30d, and two
        // me-scoped tasks_completed over 7d and 90d.
        put("/api/reports/custom/$report/widgets", "[${untitled("30d")},${untitled("last_month")},${untitled("30d").replace("deals_created", "pipeline_value")},${mine("7d")},${mine("90d")}]")
        open("/reports?tab=$report")
        phone.waitFor("LAST 30 DAYS · DEALS CREATED")
        phone.waitFor("LAST MONTH · DEALS CREATED")
        // Gets the node's layout through GetTextLayoutResult and keeps the characters up to the
        // end of the first line, visibleEnd leaving out trailing space. It reads real measurements
        // only under the NATIVE graphics mode set above.
        val firstLine = { t: String -> t.take(mutableListOf<TextLayoutResult>().also { r ->
            rule.onNode(hasText(t), useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(r) } }.single().getLineEnd(0, visibleEnd = true)) }
        // Each me tile's first drawn line, cut before its last separator, must still name the
        // scope and range.
        assertEquals(listOf("ME · LAST 7 DAYS", "ME · LAST 90 DAYS"), phone.texts().filter { "TASKS COMPLETED" in it }.map { firstLine(it).substringBeforeLast(" · ") })
        phone.waitFor("Number · Me · Last 7 days · tasks_completed")
        phone.tap("Report")
        phone.tap("Add widget")
        phone.tap("Pick a metric")
        phone.tap("Pipeline value")
        phone.type("Leave blank to name it after the metric", "Deals this month")
        phone.tap("Add widget")
        phone.waitFor("Number · Workspace · Last 30 days · pipeline_value")
        // The report's figures follow: the seed's open deals (48,000 + 12,000 + 90,000) under the widget's title.
        phone.waitFor("DEALS THIS MONTH")
        // The figure is the text right after the title.
        assertEquals("150,000", phone.texts().dropWhile { it != "DEALS THIS MONTH" }[1])
        val widgets = { (servers.running.resources.store["api.example/api/reports/custom/$report/widgets"] as JsonArray).map { it.jsonObject } }
        // The new widget is appended last.
        val widget = widgets().last()
        assertEquals("number", Tables.text(widget["viz"]))
        assertEquals("pipeline_value", Tables.text(widget["config"]!!.jsonObject["metrics"]!!.jsonArray.single().jsonObject["key"]))
        phone.tap("Deals this month")
        phone.tap("Duplicate widget")
        phone.waitFor("Deals this month (copy)")
        phone.tap("Deals this month (copy)")
        phone.tap("Delete widget")
        // Five untitled seeded widgets and then the titled one; the copy is gone.
        phone.waitUntil { widgets().map { Tables.text(it["title"]) } == listOf(null, null, null, null, null, "Deals this month") }
        // A widget set to Me reads the signed-in user's figure: Sam's open deals (48,000 + 12,000); its tile's one line shows whose it is.
        phone.tap("Report")
        phone.tap("Add widget")
        phone.tap("Pick a metric")
        phone.tap("Pipeline value")
        phone.tap("Workspace")
        phone.tap("Me")
        phone.tap("Add widget")
        // Split on the separator so ME must be a whole part, not letters inside a word.
        phone.waitUntil { phone.texts().any { "PIPELINE VALUE" in it && "ME" in it.split(" · ") } }
        val me = phone.texts().single { "PIPELINE VALUE" in it && "ME" in it.split(" · ") }
        assertEquals("60,000", phone.texts().dropWhile { it != me }[1])
        // The first drawn line alone must hold ME as a word.
        assertTrue("$me shows as ${firstLine(me)}", "ME" in firstLine(me).split(" "))
    }

    @Test
    fun aGoalIsDeletedFromItsMenuOnceConfirmed() {
        // Two goals: one with a name, one bundle-style with metric and no name.
        put("/api/goals", """[{"id":"6a000000-0000-4000-8000-000000000001","name":"Close four","metric_key":"deals_won","period":"monthly",
            "target":4,"scope":"user","scope_id":"0a1b2c3d-0000-4000-8000-000000000001"},
            {"id":"6a000000-0000-4000-8000-000000000002","metric":"meetings_booked","period":"monthly","target":8,"scope":"user","scope_id":"0a1b2c3d-0000-4000-8000-000000000001"}]""")
        open("/goals")
        phone.tap("Close four")
        phone.tap("Delete")
        // The confirmation quotes the goal's name.
        phone.waitFor("Delete goal “Close four”?")
        phone.tap("Delete")
        // A bundle's goal (no name of its own) is asked about by the name its card shows.
        phone.tap("Meetings booked")
        phone.tap("Delete")
        phone.waitFor("Delete goal “Meetings booked”?")
        phone.tap("Delete")
        // Both deletes reached the store when the array is empty.
        phone.waitUntil { (servers.running.resources.store["api.example/api/goals"] as JsonArray).isEmpty() }
        phone.waitFor("No goals here yet.")
    }

    @Test
    fun theGoalsReportShowsEachGoalAgainstItsTarget() {
        // Builds a companies_added goal for a user; who fills the id's last digit and target its
        // target.
        val bundle = { who: Int, target: Int -> """{"id":"g-add$who","metric":"companies_added","target":$target,"scope":"user","scope_id":"0a1b2c3d-0000-4000-8000-00000000000$who"}""" }
        // A team's goal counts its members' records: Alex's open deal.
        servers.running.tables.rows("team_members") += row("team_id" to "7e000000-0000-4000-8000-000000000009", "user_id" to "0a1b2c3d-0000-4000-8000-000000000002")
        put("/api/goals", """[{"id":"g-pipe","name":"Fill the pipeline","metric_key":"pipeline_value","target":200000,"scope":"workspace"},${bundle(1, 3)},${bundle(2, 5)},
            {"id":"g-crew","name":"Crew pipeline","metric_key":"pipeline_value","target":100000,"scope":"team","scope_id":"7e000000-0000-4000-8000-000000000009"}]""")
        open("/reports?tab=goals")
        phone.waitFor("Fill the pipeline")
        // The seed's open deals: 48,000 + 12,000 + 90,000.
        assertEquals(listOf("CURRENT", "150,000", "TARGET", "200,000"), phone.texts().dropWhile { it != "Fill the pipeline" }.drop(1).take(4))
        // One bundle's goal for Sam and for Alex: each under its metric's label and whose.
        assertEquals(listOf("TARGET", "3"), phone.texts().dropWhile { it != "Companies added · Sam Rivera" }.drop(3).take(2))
        assertEquals(listOf("TARGET", "5"), phone.texts().dropWhile { it != "Companies added · Alex Kim" }.drop(3).take(2))
        // The team goal counts that member's open deal, 90,000.
        assertEquals(listOf("CURRENT", "90,000"), phone.texts().dropWhile { it != "Crew pipeline" }.drop(1).take(2))
        phone.open("/goals?tab=all")
        // 90,000 of 100,000, in thousands.
        phone.waitFor("\$90.0K of \$100.0K")
    }

    @Test
    fun theOverviewInboxCardShowsTheChannelChosen() {
        // Guards the seed: exactly one conversation of that channel in the feed.
        val linkedIn = (servers.running.resources.store["api.example/api/inbox/feed"]!!.jsonObject["conversations"] as JsonArray)
            .map { it.jsonObject }.filter { Tables.text(it["channel"]) == "linkedin" }
        assertEquals(1, linkedIn.size)
        open("/overview")
        phone.waitFor("Can you send the updated pricing?")
        phone.tap("All")
        phone.tap("LinkedIn")
        phone.waitUntil { "Can you send the updated pricing?" !in phone.texts() }
        phone.waitFor("Saw your talk on renewals")
        phone.waitFor("Liam Ortiz")
    }

    /** Drawn as on a phone (real text sizes), so that the card's first page fills its list and scrolls. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun theOverviewInboxCardLoadsMoreAsItsListIsScrolled() {
        val key = "api.example/api/inbox/feed"
        val feed = servers.running.resources.store[key]!!.jsonObject
        // Ten more conversations appended after the seeded ones.
        val more = (1..10).map { row("id" to "feed-extra-$it", "channel" to "linkedin", "subject" to "Extra thread $it", "snippet" to "Extra note $it") }
        servers.running.resources.store[key] = JsonObject(feed + ("conversations" to JsonArray(feed["conversations"]!!.jsonArray + more)))
        open("/overview")
        phone.waitFor("Extra thread 4")
        // The first page reaches Extra thread 4 but not 5.
        assertTrue("Extra thread 5" !in phone.texts())
        // Dragging the list up from a seeded snippet brings its end into view, which loads the
        // next page.
        phone.swipe("Looking forward to Thursday.", "up")
        // The last extra thread appears only after that load.
        phone.waitFor("Extra thread 10")
    }

    @Test
    fun anOverviewInboxRowOpensItsConversation() {
        open("/overview")
        phone.tap("Can you send the updated pricing?")
        phone.waitFor("Thanks Sam, can you send the updated pricing?")
    }

    @Test
    fun theOverviewInboxCardsMailShowsTheUnreadThreadsOrAll() {
        open("/overview")
        phone.waitFor("Can you send the updated pricing?")
        phone.tap("All")
        phone.tap("Email")
        phone.waitFor("Whole inbox")
        // Maya's thread is unread; Priya's has been read.
        phone.waitUntil { "Looking forward to Thursday." !in phone.texts() }
        phone.waitFor("Can you send the updated pricing?")
        phone.tap("Unread")
        phone.tap("All mail")
        // All mail brings the read thread back.
        phone.waitFor("Looking forward to Thursday.")
    }

    @Test
    fun aTeamMembersRowOpensTheWeeksTheyWereActive() {
        // Two week buckets, with activity only in the first.
        put("/api/reports/team", """{"grain":"week","range":{"label":"This month"},
            "columns":[{"key":"emails_sent","label":"Emails","group":"email","effort":true},{"key":"dms","label":"DMs","group":"linkedin","effort":true}],
            "buckets":[{"start":"2025-01-06"},{"start":"2025-01-13"}],
            "members":[{"user_id":"u1","name":"Sam Rivera","active":true,"totals":[12,3],"values":[[12,3],[0,0]]}]}""", "app.example")
        open("/reports?tab=team")
        // The roster's row (the chart legend's chip reads "Sam Rivera · 15").
        phone.tap("Sam Rivera")
        // The member's row opens the weeks with activity, each with both columns.
        phone.waitFor("Emails 12 · DMs 3")
        phone.waitFor("6 Jan")
        // The idle second week is not listed.
        assertTrue(phone.texts().toString(), "13 Jan" !in phone.texts())
    }
}
