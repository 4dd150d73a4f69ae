/*
 * Exercises the growth screens end to end against the shared running servers. Tests open in-app
 * addresses and act through phone or the Compose test rule. They then read the seeded tables
 * directly to check what was stored, usually polling with waitUntil because a save lands after the
 * screen changes. Seeded records are found by ids made of one shared prefix plus two digits.
 * LinkedIn and Reddit flows first set web-view cookies and put JSON answers into the servers'
 * resource store, keyed by host and path, for the calls those screens make.
 */
package company.thetool.everything

import android.webkit.CookieManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextReplacement
import company.thetool.everything.features.growth.GrowthFeature
import company.thetool.everything.features.social.RedditCookies
import company.thetool.everything.features.support.SupportFormat
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.nav.Href
import company.thetool.everything.standins.Tables
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Growth: links, products, frameworks, plans and templates, the job board, targeting, prospecting and forms. */
class GrowthTest : AppTest() {

    /**
     * Shared id prefix for seeded records; appending two digits gives a full id, e.g. link is this
     * prefix followed by 16.
     */
    private val seed = "9a000000-0000-4000-8000-0000000000"
    private val link = "${seed}16"; private val framework = "${seed}17"; private val plan = "${seed}03"
    private val template = "${seed}09"; private val job = "${seed}14"; private val resume = "${seed}15"; private val form = "${seed}12"

    /** Signs out as the app does, through every feature's sign-out hook: an agent chat stops its polling. */
    @After
    fun signOutThroughTheApp() = runBlocking { rule.activity.signOut() }

    /**
     * Copies the table's rows while holding the tables object's lock, so callers filter a snapshot
     * that cannot change under them while they iterate.
     */
    private fun rows(table: String): List<JsonObject> = synchronized(servers.running.tables) { servers.running.tables.rows(table).toList() }

    /**
     * Returns the row whose id text equals [id], or null; tests use null to prove a deletion
     * reached the table.
     */
    private fun row(table: String, id: String) = rows(table).firstOrNull { Tables.text(it["id"]) == id }

    /** Growth fields show their hint or label in a node of their own: types into the field at [hint], or the nearest one under it. */
    private fun typeUnder(hint: String, text: String) {
        phone.waitFor(hint)
        val fields = rule.onAllNodes(hasSetTextAction())
        val nodes = fields.fetchSemanticsNodes()
        // For each node showing the hint, searched unmerged so a hint drawn inside a field counts,
        // this keeps the text fields whose bottom lies below the hint's centre and whose
        // horizontal span covers it. Each is paired with its top minus the hint's centre y, and
        // the smallest wins, which is negative when the hint sits inside the field. Example: with
        // a hint centred at y 100 and fields topping at 90 and 160, the field at 90 wins with -10.
        // If no field qualifies, minBy throws.
        val field = rule.onAllNodes(hasText(hint), useUnmergedTree = true).fetchSemanticsNodes().map { it.boundsInRoot.center }.flatMap { at ->
            nodes.filter { it.boundsInRoot.bottom > at.y && at.x in it.boundsInRoot.left..it.boundsInRoot.right }.map { it to it.boundsInRoot.top - at.y }
        }.minBy { it.second }.first
        // The winning node came from the same fetched list, so indexOf finds its position and maps
        // it back to a node the rule can act on.
        fields[nodes.indexOf(field)].performTextInput(text)
        rule.waitForIdle()
    }

    /** Taps the unlabelled "more" dots at the end of the row showing [text]. */
    private fun tapMoreOf(text: String) {
        phone.waitFor(text)
        // Only the first node showing the text is used, searched in the unmerged tree so text
        // inside a clickable row is found.
        val at = rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().first().boundsInRoot
        val buttons = rule.onAllNodes(hasClickAction())
        val nodes = buttons.fetchSemanticsNodes().map { it.boundsInRoot }
        // The row is the clickable node of smallest area that contains the text's centre; minBy
        // throws if none contains it.
        val row = nodes.filter { it.contains(at.center) }.minBy { it.width * it.height }
        // Among clickable nodes that start at or right of the text's right edge, with their
        // vertical centre inside the row, the one furthest right is tapped.
        buttons[nodes.indices.filter { nodes[it].left >= at.right && nodes[it].center.y in row.top..row.bottom }.maxBy { nodes[it].left }].performClick()
        rule.waitForIdle()
    }

    /**
     * Replaces the whole content of the single editable node showing [shown]; onNode fails the
     * test if no node or more than one node matches.
     */
    private fun replace(shown: String, text: String) {
        phone.waitFor(shown)
        rule.onNode(hasSetTextAction() and hasText(shown)).performTextReplacement(text)
        rule.waitForIdle()
    }

    @Test
    fun eachListRouteShowsTheSeededRows() {
        // The first address is opened with open; every pair, the first included, is then opened
        // with phone.open and waited on in order.
        open("/links")
        listOf(
            "/links" to "go.example/launch", "/products" to "EVR-PRO", "/frameworks" to "Attention, interest, desire, action.",
            "/plans" to "1/2 tasks", "/plans/templates" to "1 stages · 1 tasks", "/jobs" to "Northwind Trading · Seattle, WA · Hybrid",
            "/targeting" to "Mid-market wholesale", "/prospect" to "Prospecting searches LinkedIn as you.",
            "/company-search" to "Prospecting searches LinkedIn as you.", "/forms" to "Demo request",
        ).forEach { (href, shows) ->
            phone.open(href)
            // Each expected text comes from that route's seeded data or, for the two prospect
            // routes, the note shown when no LinkedIn cookies are set in this test.
            phone.waitFor(shows)
        }
    }

    @Test
    fun eachDetailRouteShowsItsRecord() {
        open("/links/$link")
        listOf(
            "/links/$link" to "Unique visitors", "/frameworks/$framework" to "Copywriting classic",
            "/plans/$plan" to "Send the kick-off deck", "/plans/templates/$template" to "• Book the kick-off call",
            "/jobs/$job" to "Own a book of mid-market accounts.", "/jobs/resumes/$resume" to "Sam Rivera",
            "/forms/$form/edit" to "Work email *", "/forms/$form/submissions" to "maya@northwind.example",
        ).forEach { (href, shows) ->
            phone.open(href)
            phone.waitFor(shows)
        }
    }

    @Test
    fun aNewLinkIsStoredAndListed() {
        open("/links")
        phone.tap("New link")
        typeUnder("https://yoursite.com/page", "https://everything.example/pricing")
        typeUnder("Launch post", "Pricing page")
        phone.tap("Create link")
        phone.waitFor("Pricing page")
        // single fails unless exactly one row carries the new title, so a double submit would also
        // fail here.
        val made = rows("short_links").single { Tables.text(it["title"]) == "Pricing page" }
        assertEquals("https://everything.example/pricing", Tables.text(made["destination_url"]))
    }

    @Test
    fun aListedLinkOpensItsStats() {
        open("/links")
        phone.tap("Launch post")
        phone.waitFor("Unique visitors")
        // The tapped row opens the stats of the seeded link, whose stored title is the one shown.
        assertEquals("Launch post", Tables.text(row("short_links", link)!!["title"]))
    }

    @Test
    fun aLinkSearchThatMatchesNoneCanBeChanged() {
        open("/links")
        phone.tap("Search links")
        phone.type("Search by name, slug or destination", "zeppelin")
        phone.waitFor("No matches")
        // Typing over the field that now shows the failed query replaces it, and the list refills.
        phone.type("zeppelin", "launch")
        phone.waitFor("Launch post")
    }

    @Test
    fun aTakenLinkEndingIsRefusedWithTheServersReason() {
        open("/links")
        phone.tap("New link")
        typeUnder("https://yoursite.com/page", "https://everything.example/other")
        // Types, as the ending, the slug the seeded link already uses, so the server refuses it.
        typeUnder("Random", "launch")
        phone.tap("Create link")
        phone.waitFor("That link ending is taken")
        // One row is still stored, so the refused link was never written.
        assertEquals(1, rows("short_links").size)
    }

    @Test
    fun theLinksDomainNoteOpensTheCustomDomainSettings() {
        open("/links")
        phone.tap("Use your own domain")
        phone.waitFor("Custom domains")
    }

    @Test
    fun aLinkIsArchivedFromItsRowsMenu() {
        open("/links")
        tapMoreOf("Launch post")
        phone.tap("Archive")
        // Polls the table until archived_at is set for the seeded link.
        phone.waitUntil { Tables.text(row("short_links", link)!!["archived_at"]) != null }
    }

    @Test
    fun archivingALinkStoresIt() {
        open("/links/$link")
        phone.tap("Archive")
        phone.waitUntil { Tables.text(row("short_links", link)!!["archived_at"]) != null }
    }

    @Test
    fun aKindWithoutFrameworksSaysSo() {
        // Empties the table directly before opening, so the first load gets no rows.
        servers.running.tables.rows("frameworks").clear()
        open("/frameworks")
        phone.waitFor("No copywriting frameworks yet")
    }

    @Test
    fun aFrameworkIsCreatedEditedAndDeleted() {
        open("/frameworks")
        phone.tap("New framework")
        typeUnder("e.g. AIDA", "PAS")
        phone.tap("Create")
        // Creation, renaming and deletion are each awaited in the table before the next step.
        phone.waitUntil { rows("frameworks").any { Tables.text(it["name"]) == "PAS" } }
        phone.open("/frameworks/$framework")
        replace("AIDA", "AIDA+")
        phone.waitUntil { Tables.text(row("frameworks", framework)!!["name"]) == "AIDA+" }
        phone.tap("Delete")
        phone.waitUntil { row("frameworks", framework) == null }
    }

    @Test
    fun aListedFrameworkOpensAndItsKindSaysWhenNoneAreLeft() {
        open("/frameworks")
        phone.tap("AIDA")
        phone.waitFor("Copywriting classic")
        phone.tap("Delete")
        phone.waitFor("No copywriting frameworks yet")
        // The framework opened from the list is the seeded one, so its row must be gone as well.
        assertNull(row("frameworks", framework))
    }

    @Test
    fun aPlanFromScratchGetsTheDefaultStagesAndCanBeDeleted() {
        open("/plans")
        phone.tap("New plan")
        phone.tap("Start from scratch")
        phone.waitFor("Discovery")
        // The one plan whose id differs from the seeded plan is the new one; single fails unless
        // exactly one exists.
        val made = rows("plans").single { Tables.text(it["id"]) != plan }
        val id = Tables.text(made["id"])!!
        // The new plan's stages are compared as titles in the order the table holds them.
        assertEquals(listOf("Discovery", "Evaluation", "Decision"), rows("plan_stages").filter { Tables.text(it["plan_id"]) == id }.map { Tables.text(it["title"]) })
        phone.tap("More")
        phone.tap("Delete plan")
        phone.waitUntil { row("plans", id) == null }
    }

    @Test
    fun aTemplateIsRenamed() {
        open("/plans/templates/$template")
        phone.tap("Rename")
        replace("Enterprise onboarding", "Mid-market onboarding")
        phone.tap("Save")
        phone.waitUntil { Tables.text(row("plan_templates", template)!!["name"]) == "Mid-market onboarding" }
    }

    @Test
    fun aJobIsAddedMovedAndRemoved() {
        open("/jobs")
        phone.tap("Add job")
        typeUnder("Product designer", "Sales Engineer")
        typeUnder("Acme", "Bluefin")
        phone.tap("Save")
        phone.waitFor("Sales Engineer")
        val added = rows("job_board_jobs").single { Tables.text(it["title"]) == "Sales Engineer" }
        // The second field typed into is stored as the company name.
        assertEquals("Bluefin", Tables.text(added["company_name"]))
        phone.open("/jobs/$job")
        phone.tap("Offer")
        // Tapping a status on the detail page writes its key, here offer, to the job row.
        phone.waitUntil { Tables.text(row("job_board_jobs", job)!!["status"]) == "offer" }
        // A note typed and Remove tapped at once: the note's pending save goes with the job.
        phone.type("Notes", "Call back")
        phone.tap("Remove")
        phone.waitUntil { row("job_board_jobs", job) == null }
        phone.sleep(1.5) // past the notes' pause
        // Checks both the screen and the server's request log: no update error may show, and no
        // logged PATCH to this job's address may carry the note text.
        assertTrue(phone.texts().none { it == "Failed to update" })
        assertTrue(servers.running.log.none { "PATCH https://api.example/api/job-board/jobs/$job" in it && "Call back" in it })
    }

    @Test
    fun aJobsStatusIsSetFromItsRowsMenu() {
        open("/jobs")
        tapMoreOf("Account Executive")
        phone.tap("Offer")
        phone.waitUntil { Tables.text(row("job_board_jobs", job)!!["status"]) == "offer" }
        // The old status label must leave the screen once the row's status changes.
        phone.waitGone("Open")
    }

    @Test
    fun aSavedStatusWithOnlyAKeyIsOfferedOnTheJobsPage() {
        synchronized(servers.running.tables) {
            // The added status row has only a user id and a key, no label, so the page must build
            // its label from the key: final_round is offered as Final Round.
            servers.running.tables.rows("job_board_statuses").add(JsonObject(mapOf("user_id" to JsonPrimitive("0a1b2c3d-0000-4000-8000-000000000001"), "key" to JsonPrimitive("final_round"))))
        }
        open("/jobs/$job")
        phone.tap("Final Round")
        phone.waitUntil { Tables.text(row("job_board_jobs", job)!!["status"]) == "final_round" }
    }

    @Test
    fun aNextStepTypedJustBeforeLeavingTheJobIsSaved() {
        open("/jobs")
        phone.tap("More actions")
        phone.tap("Open")
        phone.type("Next step", "Send the deck")
        // Back at once, within the pause the page waits before saving.
        phone.back()
        // Polls until the delayed save lands in the table, though the page was left before its
        // pause ran out.
        phone.waitUntil { Tables.text(row("job_board_jobs", job)!!["next_step"]) == "Send the deck" }
    }

    @Test
    fun pullingTheBoardDownShowsAJobSavedMeanwhile() {
        open("/jobs")
        phone.waitFor("Account Executive")
        val jobs = servers.running.tables.rows("job_board_jobs")
        // Copies the first job row with a new id and title, so every other field matches a listed
        // job. It is added only after the board is shown, so only a refresh can list it.
        synchronized(servers.running.tables) { jobs.add(JsonObject(jobs[0] + mapOf("id" to JsonPrimitive("${seed}40"), "title" to JsonPrimitive("Solutions Consultant")))) }
        phone.swipe("Account Executive", "down", 200f)
        phone.waitFor("Solutions Consultant")
    }

    @Test
    fun aTemplatesMenuStartsAPlanFromIt() {
        open("/plans/templates")
        // A long press on the template's row opens its menu.
        phone.longPress("Enterprise onboarding")
        phone.tap("New plan from template")
        phone.waitUntil { rows("plans").any { Tables.text(it["template_id"]) == template } }
    }

    @Test
    fun thePlansTitleSwitchesToTheTemplates() {
        open("/plans")
        phone.waitFor("1/2 tasks")
        phone.tap("Plans")
        // The screen title works as a switch between plans and templates.
        phone.tap("Templates")
        phone.waitFor("1 stages · 1 tasks")
    }

    @Test
    fun aPersonPickedOnAJobIsLinkedToIt() {
        open("/jobs/$job")
        phone.tap("+ Add")
        phone.tap("Priya Raman")
        // The job_contacts row must pair this job with the picked person's seeded contact id.
        phone.waitUntil { rows("job_contacts").any { Tables.text(it["job_id"]) == job && Tables.text(it["contact_id"]) == "0e000000-0000-4000-8000-000000000003" } }
    }

    @Test
    fun aProspectSearchWithAHeadcountFilterSendsIt() {
        // Signed in to LinkedIn on the phone, with a Sales Navigator seat.
        CookieManager.getInstance().setCookie("https://www.linkedin.com", "li_at=AQEDAT-session; Path=/")
        CookieManager.getInstance().setCookie("https://www.linkedin.com", "JSESSIONID=\"ajax:1234\"; Path=/")
        // The profile answer gives the name the LinkedIn page shows once connected; waiting for
        // that name makes sure the cookies were taken before prospecting begins.
        servers.running.resources.store["www.linkedin.com/voyager/api/me"] = Json.parseToJsonElement(
            """{"included":[{"${'$'}type":"com.linkedin.voyager.identity.shared.MiniProfile","firstName":"Sam","lastName":"Rivera"}]}""")
        // One lead is answered, with one current position, which the result row joins as title at
        // company.
        servers.running.resources.store["www.linkedin.com/sales-api/salesApiLeadSearch"] = Json.parseToJsonElement(
            """{"elements":[{"entityUrn":"urn:li:fs_salesProfile:(ACwAAA1,NAME_SEARCH,x)","fullName":"Dana Lee",
               "currentPositions":[{"title":"VP Sales","companyName":"Acme"}]}],"paging":{"start":0,"count":1,"total":1}}""")
        open("/linkedin")
        phone.waitFor("Sam Rivera")
        phone.open("/prospect")
        phone.tap("Filters")
        phone.tap("51-200")
        phone.tap("Search")
        // With no keywords, Sales Navigator is asked only when a filter clause (here the headcount's) goes with it.
        phone.waitFor("Dana Lee")
        // The result's subtitle is the lead's first current position.
        phone.waitFor("VP Sales at Acme")
    }

    @Test
    fun aWaterfallFillsEachCompanyWithItsNumberOfPeopleEachPersonOnce() {
        CookieManager.getInstance().setCookie("https://www.linkedin.com", "li_at=AQEDAT-session; Path=/")
        CookieManager.getInstance().setCookie("https://www.linkedin.com", "JSESSIONID=\"ajax:1234\"; Path=/")
        servers.running.resources.store["www.linkedin.com/voyager/api/me"] = Json.parseToJsonElement(
            """{"included":[{"${'$'}type":"com.linkedin.voyager.identity.shared.MiniProfile","firstName":"Sam","lastName":"Rivera"}]}""")
        // LinkedIn's search graph answers the same three people to each company's search, and two companies to the picker.
        fun card(url: String, name: String, urn: String) = """{"${'$'}type":"com.linkedin.voyager.dash.search.EntityResultViewModel",
            "navigationUrl":"https://www.linkedin.com/$url","title":{"text":"$name"},"trackingUrn":"$urn"}"""
        // Every graph search gets the same five cards: three people and two companies, with the
        // people listed first.
        servers.running.resources.store["www.linkedin.com/voyager/api/graphql"] = Json.parseToJsonElement("""{"included":[
            ${card("in/dana-lee", "Dana Lee", "urn:li:member:77")}, ${card("in/eli-park", "Eli Park", "urn:li:member:78")},
            ${card("in/fay-wu", "Fay Wu", "urn:li:member:79")},
            ${card("company/acme/", "Acme", "urn:li:company:1234")}, ${card("company/globex/", "Globex", "urn:li:company:5678")}]}""")
        open("/linkedin")
        phone.waitFor("Sam Rivera")
        phone.open("/prospect")
        phone.tap("Filters")
        phone.type("Add a company", "Acme")
        // A second argument is passed here, as the company's name also shows in the field just
        // typed into.
        phone.tap("Acme", 2)
        phone.type("Add a company", "Globex")
        phone.tap("Globex", 2)
        phone.tap("Fill each company through a title ladder")
        phone.type("Add a title", "VP Sales")
        phone.step("enter VP Sales")
        // The field showing 5 is set to 1, so each company is filled with one person.
        phone.type("5", "1")
        phone.tap("Search")
        // One person a company: Acme's first, then Globex's first not already listed.
        phone.waitFor("Eli Park")
        // Filtering the screen's texts to the three names keeps their on-screen order and shows
        // the third person is not listed.
        assertEquals(listOf("Dana Lee", "Eli Park"), phone.texts().filter { it in setOf("Dana Lee", "Eli Park", "Fay Wu") })
    }

    /** LinkedIn's job search answers one card (a hybrid posting with its salary and description), saved from Search. */
    private fun saveAJobFoundOnLinkedIn() {
        // The logo lists three artifacts, one of them without a width. The saved URL is rootUrl
        // joined with 100.png, so the widthless one is skipped and the 100-wide one is chosen over
        // the 400-wide one.
        servers.running.resources.store["www.linkedin.com/voyager/api/voyagerJobsDashJobCards"] = Json.parseToJsonElement("""{
            "data":{"paging":{"total":1}},"included":[{"${'$'}type":"com.linkedin.voyager.dash.jobs.JobPostingCard",
            "entityUrn":"urn:li:fsd_jobPostingCard:(3912345678,JOB_SEARCH)","jobPostingTitle":{"text":"Solutions Engineer"},
            "primaryDescription":{"text":"Contoso"},"secondaryDescription":{"text":"Austin, TX (Hybrid)"},
            "jobPosting":"urn:li:fsd_jobPosting:3912345678",
            "logo":{"rootUrl":"https://media.example/logo/","artifacts":[{"fileIdentifyingUrlPathSegment":"400.png","width":400},
            {"fileIdentifyingUrlPathSegment":"any.png"},{"fileIdentifyingUrlPathSegment":"100.png","width":100}]}},
            {"${'$'}type":"com.linkedin.voyager.dash.jobs.JobPosting","entityUrn":"urn:li:fsd_jobPosting:3912345678",
            "description":{"text":"Run technical demos."},"formattedSalaryDescription":"USD 130K - 160K/yr"}]}""")
        linkedIn("/jobs")
        phone.tap("Job Board")
        phone.tap("Search")
        phone.type("Title, company or keyword", "solutions engineer")
        phone.tap("Search")
        // On the search card, the location drops its (Hybrid) suffix; the saved board row later
        // shows the work mode as a part of its own.
        phone.waitFor("Contoso · Austin, TX")
        phone.tap("Solutions Engineer")
        // Tapping the card saves it, and Saved confirms it.
        phone.waitFor("Saved")
    }

    @Test
    fun aJobFoundOnLinkedInIsSavedToTheBoardWithItsSmallestLogo() {
        // Of the logo's sizes the narrowest known one is kept.
        saveAJobFoundOnLinkedIn()
        val saved = rows("job_board_jobs").single { Tables.text(it["title"]) == "Solutions Engineer" }
        assertEquals("https://media.example/logo/100.png", Tables.text(saved["company_logo_url"]))
        // The apply address is built from the posting's numeric id inside a LinkedIn job-view
        // path.
        assertEquals("https://www.linkedin.com/jobs/view/3912345678/", Tables.text(saved["apply_url"]))
    }

    @Test
    fun aJobSavedFromSearchKeepsItsWorkModeSalaryAndDescription() {
        saveAJobFoundOnLinkedIn()
        phone.tap("Job Board")
        phone.tap("Saved")
        phone.waitFor("Contoso · Austin, TX · Hybrid")
        tapMoreOf("Solutions Engineer")
        phone.tap("Open")
        phone.waitFor("USD 130K - 160K/yr")
        phone.waitFor("Run technical demos.")
    }

    @Test
    fun aSavedJobsRowOpensItsPostingInTheBrowser() {
        open("/jobs")
        phone.tap("Account Executive")
        // Robolectric's shadow records the activity started by the tap; its data must be the
        // seeded posting's own address.
        assertEquals("https://northwind.example/careers/ae", shadowOf(rule.activity).nextStartedActivity?.dataString)
    }

    /** Signs in to LinkedIn on the phone (its sign-in page leaves the web view's cookies, which the LinkedIn page takes), then opens [href]. */
    private fun linkedIn(href: String) {
        // Both cookies go on the LinkedIn origin; then the test waits until LinkedInPhone reports
        // a connection, not for a name on screen.
        listOf("li_at=AQEDAT-session", "JSESSIONID=\"ajax:1234\"").forEach { CookieManager.getInstance().setCookie("https://www.linkedin.com", "$it; Path=/") }
        open("/linkedin")
        phone.waitUntil { LinkedInPhone.isConnected() }
        phone.open(href)
    }

    @Test
    fun companySearchAndFindSubredditsListTheirOwnResults() {
        linkedIn("/company-search")
        phone.type("Company name or keyword", "contoso")
        phone.tap("Search")
        phone.waitFor("Contoso Pharma")
        phone.waitFor("Software")
        phone.type("contoso", "zeppelin")
        phone.tap("Search")
        // A second search that matches nothing replaces the earlier results with the empty
        // message.
        phone.waitFor("No companies found")
        // Social's Reddit tab, signed in to Reddit and following none, offers Find subreddits.
        CookieManager.getInstance().setCookie("https://www.reddit.com", "reddit_session=signed-in; Path=/")
        // captureFromWebView is called only after the cookie is set, so it can find the cookie.
        RedditCookies.captureFromWebView()
        phone.open("/social?tab=reddit")
        phone.tap("Find subreddits")
        phone.type("Topic or subreddit", "sales")
        phone.tap("Search")
        phone.waitFor("r/salesforce")
        phone.tap("Follow")
        phone.waitFor("Following")
        // Following writes into the stored answer for the subreddits path, whose text then
        // contains the search term through the followed name.
        assertTrue("sales" in servers.running.resources.store["api.example/api/reddit/subreddits"].toString())
    }

    @Test
    fun companySearchShowsEachCompanysLocation() {
        linkedIn("/company-search")
        phone.type("Company name or keyword", "contoso")
        phone.tap("Search")
        phone.waitFor("Software · Austin, TX")
        phone.waitFor("Pharmaceuticals · Basel, CH")
    }

    @Test
    fun aFollowedSubredditReadsFollowingAfterReopening() {
        open("/prospect?platform=reddit")
        phone.type("Topic or subreddit", "sales")
        phone.tap("Search")
        phone.waitFor("r/salesforce")
        phone.tap("Follow")
        phone.waitFor("Following")
        phone.back()
        phone.open("/prospect?platform=reddit")
        phone.type("Topic or subreddit", "sales")
        phone.tap("Search")
        // Following still shows after leaving and searching again, so the follow is read back from
        // stored state.
        phone.waitFor("Following")
    }

    @Test
    fun aProspectSearchLoadsItsNextPageAtTheListsEndAndARowOpensInTheBrowser() {
        linkedIn("/prospect")
        phone.type("Name, title or keyword", "sales")
        phone.tap("Search")
        // Ten a page: the list's end asks for the next ones, until the 27 who match are listed (not Lee Marsh, in marketing).
        phone.waitFor("Ava Brooks")
        // Each poll swipes the first scrollable node up once and then looks for the expected last
        // name, so the list's end is reached again and again until more pages load.
        phone.waitUntil { rule.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeUp() }; phone.texts().any { "Abe Bell" in it } }
        assertTrue(phone.texts().none { "Lee Marsh" in it })
        // A row opens the profile in the browser; back from it, the results are still listed.
        phone.tap("Abe Bell")
        // peekNextStartedActivity leaves the recorded intent in place, unlike nextStartedActivity.
        assertTrue("/in/abe-bell" in shadowOf(rule.activity).peekNextStartedActivity()?.dataString.orEmpty())
        phone.browse()
        phone.waitFor("Abe Bell")
        // Seniority VP narrows the same keywords to the four VPs.
        phone.tap("Filters")
        phone.tap("VP")
        phone.tap("Search")
        phone.waitUntil { phone.texts().containsAll(listOf("Ava Brooks", "Vic Wolfe")) }
        // Filtering to five names keeps on-screen order; the one non-VP among them must be gone
        // after the seniority filter.
        assertEquals(listOf("Ava Brooks", "Hugo Ito", "Omar Park", "Vic Wolfe"), phone.texts().filter { it in setOf("Ava Brooks", "Ben Cole", "Hugo Ito", "Omar Park", "Vic Wolfe") })
    }

    @Test
    fun aResponseSheetShowsWhenItCameAsTheAppFormatsDates() {
        open("/forms/$form/submissions")
        phone.tap("maya@northwind.example")
        // The expected text comes from the same formatter and pattern rather than a fixed string;
        // the !! fails the test if the formatter returns null.
        phone.waitFor(SupportFormat.format("2025-01-06T09:00:00Z", "MMM d, yyyy, h:mm a")!!)
        phone.waitFor("Northwind Trading")
    }

    @Test
    fun aSearchOfTheSavedJobsThatMatchesNoneSaysSo() {
        open("/jobs")
        phone.waitFor("Account Executive")
        phone.tap("Search jobs")
        phone.type("Search jobs…", "zeppelin")
        phone.waitFor("No jobs match.")
    }

    @Test
    fun tailoringAJobAsksTheAgentForItsCv() {
        open("/jobs/$job?tailor=1")
        // Polls for an agent run whose user message mentions the job's title; orEmpty lets rows
        // without a message simply not match.
        phone.waitUntil { rows("claude_runs").any { "Account Executive" in Tables.text(it["user_message"]).orEmpty() } }
    }

    @Test
    fun aResumeWithoutTextShowsEachSectionsLines() {
        val resumes = servers.running.tables.rows("job_resumes")
        // Replaces the first resume with null content and structured data, so the page can only
        // show the experience line from data.
        resumes[0] = JsonObject(resumes[0] + mapOf("content" to JsonNull, "data" to Json.parseToJsonElement("""{"experience":["Account manager at Northwind"]}""")))
        open("/jobs/resumes/$resume")
        phone.waitFor("Account manager at Northwind")
    }

    @Test
    fun aResumeIsEditedAndHandedToTheAgent() {
        open("/jobs/resumes/$resume")
        phone.tap("Edit")
        // The editor's full markdown is matched exactly, line breaks included, and replaced as a
        // whole.
        replace("# Sam Rivera\n- Account manager, 6 years\n- **President's Club** 2023", "# Sam Rivera\n- Account director")
        phone.tap("Save")
        // The stored content must equal the new markdown exactly.
        phone.waitUntil { Tables.text(row("job_resumes", resume)!!["content"]) == "# Sam Rivera\n- Account director" }
        phone.open("/jobs/resumes/$resume?agent=1")
        phone.waitFor("Improve the resume")
    }

    @Test
    fun aNewFormOpensInTheBuilderAndIsUnpublishedAndDeleted() {
        open("/forms")
        phone.tap("New form")
        phone.waitFor("Add a field or text")
        // The new form's row must be a draft; single fails unless exactly one form besides the
        // seeded one exists.
        val made = rows("forms").single { Tables.text(it["id"]) != form }
        assertEquals("draft", Tables.text(made["status"]))
        phone.open("/forms/$form")
        phone.tap("Unpublish")
        phone.waitUntil { Tables.text(row("forms", form)!!["status"]) == "draft" }
        phone.tap("More")
        phone.tap("Delete form")
        // Deleting keeps the row and sets deleted_at, so row(...)!! still finds it.
        phone.waitUntil { Tables.text(row("forms", form)!!["deleted_at"]) != null }
    }

    @Test
    fun aFormTitleAndABlockAddedJustBeforeLeavingAreSaved() {
        open("/forms")
        phone.tap("Demo request")
        phone.type("Demo request", "Demo call")
        // Back at once, within the pause the builder waits before saving.
        phone.back()
        phone.waitFor("Demo call")
        phone.tap("Demo call")
        phone.tap("Add a block")
        phone.tap("Phone")
        phone.tap("Add")
        phone.back()
        // The definition is checked as JSON text, which must contain phone once the added block is
        // saved.
        phone.waitUntil { "phone" in row("forms", form)!!["definition"].toString() }
    }

    @Test
    fun aFieldAndTheButtonEditedInTheBuilderShowAtOnce() {
        open("/forms/$form")
        phone.tap("Work email *")
        phone.type("Label", "Company email")
        phone.tap("Save")
        // The builder's preview shows the new label with its required mark straight after Save.
        phone.waitFor("Company email *")
        phone.tap("Add a block")
        phone.tap("Submit button")
        phone.tap("Add")
        phone.tap("Submit")
        phone.type("Label", "Book a demo")
        phone.tap("Save")
        phone.waitFor("Book a demo")
    }

    @Test
    fun aFormsMenuOpensItsResponses() {
        open("/forms")
        tapMoreOf("Demo request")
        phone.tap("Responses")
        phone.waitFor("maya@northwind.example")
    }

    @Test
    fun missingRecordsSayNotFound() {
        open("/plans/${seed}99")
        // The id ends in 99, for which no row is seeded, so every detail route must show its
        // not-found message.
        val none = "${seed}99"
        listOf("/plans/$none" to "Plan not found", "/plans/templates/$none" to "Template not found",
            "/jobs/$none" to "Job not found", "/jobs/resumes/$none" to "Resume not found", "/frameworks/$none" to "Framework not found",
        ).forEach { (href, shows) ->
            phone.open(href)
            phone.waitFor(shows)
        }
    }

    @Test
    fun aProductNeedsAValidPriceThenIsCreatedAndEdited() {
        open("/products")
        phone.tap("New product")
        typeUnder("e.g., Enterprise License", "Everything Team")
        // A price that is not a number is refused before anything is stored, so the table still
        // holds one row.
        typeUnder("0.00", "abc")
        phone.tap("Create Product")
        phone.waitFor("Please enter a valid price")
        assertEquals(1, rows("products").size)
        replace("abc", "49")
        phone.tap("Create Product")
        // The price is read as text and parsed, so a stored 49 and a stored 49.0 both match.
        phone.waitUntil { rows("products").any { Tables.text(it["name"]) == "Everything Team" && Tables.text(it["price"])?.toDouble() == 49.0 } }
        phone.tap("Everything Pro")
        replace("Everything Pro", "Everything Pro Plus")
        phone.tap("Save Changes")
        phone.waitUntil { Tables.text(row("products", "${seed}01")!!["name"]) == "Everything Pro Plus" }
    }

    @Test
    fun aFeatureGetsAPersonaFromTheTargetingProfilesAndIsDeletedWithItsLinks() {
        val feature = "${seed}02"
        open("/products")
        phone.tap("Features")
        phone.tap("Shared inbox")
        phone.tap("Search personas…")
        phone.waitFor("VP Operations · Tier 1")
        phone.tap("Head of Operations")
        phone.tap("Save")
        // Saving stores a feature_personas row that links the feature to the picked persona's
        // seeded id.
        phone.waitUntil { rows("feature_personas").any { Tables.text(it["feature_id"]) == feature && Tables.text(it["persona_id"]) == "${seed}19" } }
        phone.tap("Shared inbox")
        phone.tap("Delete")
        // The second Delete tap confirms.
        phone.tap("Delete")
        phone.waitUntil { row("features", feature) == null }
        // No persona link to the deleted feature may remain.
        assertTrue(rows("feature_personas").none { Tables.text(it["feature_id"]) == feature })
    }

    @Test
    fun aProductIsDeletedFromItsRowsMenuWithItsFeatures() {
        open("/products")
        tapMoreOf("Everything Pro")
        phone.tap("Delete")
        phone.waitFor("Delete Everything Pro?")
        phone.tap("Delete")
        phone.waitUntil { row("products", "${seed}01") == null }
        // The seeded feature goes with its product.
        assertNull(row("features", "${seed}02"))
    }

    @Test
    fun theFeaturesTabShowsTheProductPicked() {
        val pro = row("products", "${seed}01")!!
        // Copies the seeded product under a new id and name, so the picker offers two products and
        // the second has no features.
        synchronized(servers.running.tables) { servers.running.tables.rows("products").add(JsonObject(pro + mapOf("id" to JsonPrimitive("${seed}42"), "name" to JsonPrimitive("Everything Team")))) }
        open("/products")
        phone.tap("Features")
        phone.waitFor("Shared inbox")
        phone.tap("Everything Pro")
        phone.tap("Everything Team")
        phone.waitFor("No features on this product")
    }

    @Test
    fun aCompanyProfileIsCreatedAndDeleted() {
        open("/targeting")
        phone.tap("Company profile")
        typeUnder("Name", "Enterprise retail")
        phone.tap("Save")
        phone.waitUntil { rows("icp_company_profiles").any { Tables.text(it["name"]) == "Enterprise retail" } }
        phone.waitFor("Enterprise retail")
        phone.tap("Mid-market wholesale")
        phone.tap("Delete")
        phone.waitFor("Delete?")
        // While the confirmation shows, the profile is still stored; only the second Delete
        // removes it.
        assertTrue(row("icp_company_profiles", "${seed}18") != null)
        phone.tap("Delete")
        phone.waitUntil { row("icp_company_profiles", "${seed}18") == null }
        // The deleted profile's sheet closes, as a deleted persona's does.
        phone.waitGone("Company size (employees)")
        phone.tap("Personas")
        phone.tap("Head of Operations")
        phone.tap("Delete")
        phone.tap("Delete")
        phone.waitGone("Position in the org")
        phone.waitFor("No personas yet.")
    }

    @Test
    fun aCompanyProfilesMatchesCountTheSeededCompaniesItsCriteriaFit() {
        open("/targeting")
        phone.waitUntil { "1" in phone.texts() }   // Northwind Trading: Wholesale, 240 staff
        phone.tap("Mid-market wholesale")
        // Lowers the size bound from 200 to 40 and adds Software as an industry, so a second
        // seeded company fits the criteria.
        replace("200", "40")
        phone.type("Add and press return", "Software")
        phone.press("Software", "Enter")
        phone.tap("Save")
        phone.waitUntil { "2" in phone.texts() }   // and Bluefin Labs: Software, 45 staff
    }

    @Test
    fun aPersonasGoalAndTierArePickedAndStored() {
        open("/targeting")
        phone.tap("Personas")
        phone.tap("Head of Operations")
        phone.tap("First meeting")
        phone.tap("Tier 2")
        phone.tap("Save")
        phone.waitUntil { Tables.text(row("icp_persona_profiles", "${seed}19")!!["goal"]) == "meeting" }
        // The stored tier's text is 2 for Tier 2, and goal stores meeting for First meeting.
        assertEquals("2", Tables.text(row("icp_persona_profiles", "${seed}19")!!["tier"]))
        phone.waitFor("First meeting")
    }

    @Test
    fun pathsOutsideTheJobsOpenNoGrowthScreen() {
        // Each address is parsed and passed straight to GrowthFeature.screen, without opening the
        // app. A null screen means the feature claims none of them: an unknown platform, a bare
        // resumes path, extra path segments, and a social address. The address doubles as the
        // failure message.
        listOf("/prospect?platform=x", "/company-search?platform=x", "/jobs/resumes", "/links/a/b", "/forms/a/b", "/plans/templates/a/b", "/social")
            .forEach { assertNull(it, GrowthFeature.screen(Href.parse(it))) }
    }
}
