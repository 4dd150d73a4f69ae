/*
 * Tests the phone's LinkedIn integration end to end under Robolectric. A signed-in session is
 * planted in CookieManager, and LinkedIn answers are placed in the servers.running resource store,
 * keyed by host and path. The app is then driven through its screens or through TunnelService.
 * Most tunnel tests go through runJobs: it first calls connect (plant the session, open the
 * LinkedIn screen, capture the started service intent), then seeds a job queue, starts the service
 * with that intent, and polls until each job is completed or failed. Results are read back from
 * the rewritten queue, from later store entries via stored, from the server log, or from table
 * rows.
 */
package company.thetool.everything

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInPhonePorts
import company.thetool.everything.linkedin.LinkedInSession
import company.thetool.everything.service.TunnelService
import company.thetool.everything.standins.Tables
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** LinkedIn on this phone: the session the sign-in WebView leaves, checked against the LinkedIn stand-in. */
class LinkedInTest : AppTest() {

    /**
     * Holds the service a test built so stopTunnel can destroy it. It stays null in tests that
     * never call runJobs, and the safe call then skips teardown.
     */
    private var tunnel: ServiceController<TunnelService>? = null

    /**
     * Runs after each test so a service started by runJobs does not keep polling into the next
     * test.
     */
    @After
    fun stopTunnel() { tunnel?.destroy() }

    /**
     * Sets two cookies on the LinkedIn origin and stores the voyager/api/me answer. That answer's
     * MiniProfile supplies the name that connect and the WebView test wait for.
     */
    private fun signInOnLinkedIn() {
        // What the connect screen's WebView holds once the person has signed in to LinkedIn.
        CookieManager.getInstance().setCookie("https://www.linkedin.com", "li_at=AQEDAT-session; Path=/")
        CookieManager.getInstance().setCookie("https://www.linkedin.com", "JSESSIONID=\"ajax:1234\"; Path=/")
        // The dollar sign is written as a template expression so the raw string keeps a literal
        // $type key instead of opening a Kotlin template.
        linkedIn("voyager/api/me",
            """{"included":[{"${'$'}type":"com.linkedin.voyager.identity.shared.MiniProfile","firstName":"Sam","lastName":"Rivera",
               "occupation":"Head of Sales","publicIdentifier":"sam-rivera","entityUrn":"urn:li:fs_miniProfile:AbC123"}]}""")
    }

    private fun linkedIn(path: String, json: String) {
        servers.running.resources.store["www.linkedin.com/$path"] = Json.parseToJsonElement(json)
    }

    /**
     * Stores HTML as one JSON string primitive instead of parsed JSON, for the guest job pages,
     * which answer with markup.
     */
    private fun linkedInPage(path: String, html: String) {
        servers.running.resources.store["www.linkedin.com/$path"] = JsonPrimitive(html)
    }

    /** The runner the app starts once the LinkedIn screen has checked the session. */
    private fun startedTunnel(): Intent {
        // nextStartedService removes each intent it returns from the shadow application's queue,
        // so each poll sees only intents not yet taken.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var started: Intent? = null
        // generateSequence drains queued intents until null and stops at the first one naming
        // TunnelService, capturing it. Intents for other services taken on the way are dropped.
        // The check repeats until a match is found or the wait gives up.
        within { generateSequence { app.nextStartedService }.firstOrNull { it.component?.className == TunnelService::class.java.name }?.also { started = it } != null }
        // The !! throws if no matching intent was ever captured.
        return started!!
    }

    /** Waits in real time (the test clock runs ahead while the app waits on the network) until [done]. */
    private fun within(seconds: Int = 30, done: () -> Boolean) = phone.waitUntil(seconds * 1000L, { "timed out" }) { done() }

    /** Signs in, with LinkedIn signed in on this phone, and waits for the LinkedIn screen to start the runner. */
    private fun connect(): Intent {
        // The cookies and the profile answer have to be in place before the screen opens and
        // checks the session.
        signInOnLinkedIn()
        open("/linkedin")
        // The member's name appearing shows that the profile call answered; only then is the
        // started service waited for.
        phone.waitFor("Sam Rivera")
        // The returned intent is the one runJobs hands to buildService, so the service starts with
        // whatever extras the app gave it.
        return startedTunnel()
    }

    /** Queues [jobs] (id to action and args) for this phone, runs the tunnel service, and returns each job as written back. */
    private fun runJobs(vararg jobs: Pair<String, String>): Map<String, JSONObject> {
        val intent = connect()
        // Each pair becomes one pending job object. The id and status are written here, and the
        // pair's second half is spliced in as raw JSON members, so it must be a fragment such as
        // "action":...,"args":{...}. Ids p and c give
        // [{"id":"p","status":"pending",...},{"id":"c",...}].
        servers.running.resources.store["api.example/api/linkedin/tunnel"] = Json.parseToJsonElement(
            jobs.joinToString(",", "[", "]") { (id, job) -> """{"id":"$id","status":"pending",$job}""" },
        )
        // Builds the service with connect's intent and delivers one start command (flags 0, start
        // id 1). The controller is kept in tunnel so stopTunnel destroys it.
        tunnel = Robolectric.buildService(TunnelService::class.java, intent).create().startCommand(0, 1)
        // Re-reads the queue from the store on each call, since the service writes statuses and
        // results back under the same key. Jobs are keyed by id, so duplicate ids collapse to the
        // last one.
        fun written() = (servers.running.resources.store["api.example/api/linkedin/tunnel"] as JsonArray)
            .map { JSONObject(it.toString()) }.associateBy { it.getString("id") }
        // Keeps polling while any job has a status other than completed or failed, pending
        // included. A job that ends with an error result still counts as finished here.
        within { written().values.all { it.getString("status") in setOf("completed", "failed") } }
        // Read once more after the wait so the returned map holds the final results.
        return written()
    }

    /**
     * Takes the last element of the array stored under api.example plus path, so path must start
     * with a slash. A missing key or a non-array value fails the cast.
     */
    private fun stored(path: String) = JSONObject((servers.running.resources.store["api.example$path"] as JsonArray).last().toString())

    /** A person card and a company card, as LinkedIn's search graph answers; also the profile and experience graph. */
    private val graph = """{"included":[
        {"${'$'}type":"com.linkedin.voyager.dash.search.EntityResultViewModel","navigationUrl":"https://www.linkedin.com/in/dana-lee?mini=1",
         "title":{"text":"Dana Lee"},"primarySubtitle":{"text":"VP Sales at Acme"},"secondarySubtitle":{"text":"Berlin"},
         "entityUrn":"urn:li:fsd_entityResultViewModel:(urn:li:fsd_profile:DaNa1,SEARCH)","trackingUrn":"urn:li:member:77"},
        {"${'$'}type":"com.linkedin.voyager.dash.search.EntityResultViewModel","navigationUrl":"https://www.linkedin.com/company/acme/",
         "title":{"text":"Acme"},"primarySubtitle":{"text":"Software"},"secondarySubtitle":{"text":"Software · Berlin · 2,883 followers"},
         "trackingUrn":"urn:li:company:1234"},
        {"${'$'}type":"com.linkedin.voyager.dash.identity.profile.Profile","entityUrn":"urn:li:fsd_profile:DaNa1","firstName":"Dana",
         "lastName":"Lee","headline":"VP Sales at Acme","publicIdentifier":"dana-lee","geoLocationName":"Berlin"}],
      "data":{"components":[{"entityComponent":{"titleV2":{"text":{"text":"VP Sales"}},"subtitle":{"text":"Acme · Full-time"},
         "caption":{"text":"Jan 2021 - Present"},"image":{"attributes":[{"*companyLogo":"urn:li:fsd_company:1234"}]}}}]}}"""

    /** Acme's company page: its logo and website. */
    private val acme = """{"data":{"name":"Acme","universalName":"acme","callToAction":{"url":"https://www.acme.example/"}},
        "included":[{"logo":{"rootUrl":"https://media.licdn.com/company-logo_200/","artifacts":[
          {"width":100,"fileIdentifyingUrlPathSegment":"acme-100.png"},{"width":200,"fileIdentifyingUrlPathSegment":"acme-200.png"}]}}]}"""

    /**
     * Connecting through the screen is enough for the shared session object to report Connected.
     */
    @Test
    fun theHomeScreenShowsTheConnectedAccount() {
        connect()
        assertEquals(LinkedInSession.State.Connected, LinkedInSession.state.value)
    }

    /**
     * After Disconnect, both the screen text and the session state have to return to signed out.
     */
    @Test
    fun disconnectingForgetsTheSession() {
        connect()
        phone.tap("Disconnect")
        phone.waitFor("Not signed in on this phone")
        assertEquals(LinkedInSession.State.SignedOut, LinkedInSession.state.value)
    }

    /**
     * Walks the real sign-in path: the screen opens a WebView on the login page, and a finished
     * page after sign-in makes the app read the cookies and start the service.
     */
    @Test
    fun theConnectScreenCapturesTheSignInAndStartsTheRunner() {
        open("/linkedin")
        phone.waitFor("Not signed in on this phone")
        phone.tap("Sign in to LinkedIn")
        lateinit var web: WebView
        // Polls the activity's view tree until the WebView added by the sign-in tap appears.
        phone.waitUntil { webViews(rule.activity.window.decorView).firstOrNull()?.also { web = it } != null }
        assertEquals("https://www.linkedin.com/login", shadowOf(web).lastLoadedUrl)
        // LinkedIn's pages can't load here: the WebView finishes a page once the person has signed in.
        signInOnLinkedIn()
        // The test's composition resumes effects on the thread that finished the network call; the app's own
        // resumes on the main thread, where the closing navigation belongs.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            // Disk work runs inline on the calling thread.
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            // Main-thread work is always posted to the main looper, even when already on it, so it
            // runs after the current task.
            override fun postToMainThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
            // Reporting true lets code that asserts it is on the main thread proceed from
            // whichever thread calls it.
            override fun isMainThread() = true
        })
        // The finally block restores the default executor even when a wait times out, so later
        // tests do not run with this delegate.
        try {
            // Calls the client's callback directly with a post-sign-in page, since no LinkedIn
            // page can load in the test.
            shadowOf(web).webViewClient.onPageFinished(web, "https://www.linkedin.com/feed/")
            // Called only to wait for the service to start; the intent itself is not checked.
            startedTunnel()
            phone.waitFor("Sam Rivera")
        } finally {
            ArchTaskExecutor.getInstance().setDelegate(null)
        }
        assertEquals(LinkedInSession.State.Connected, LinkedInSession.state.value)
    }


    /**
     * Three jobs share one queue: a people search, a company search that names its engine, and a
     * capabilities query.
     */
    @Test
    fun theTunnelRunsPeopleAndCompanySearchesAndReportsTheEngine() {
        // The same graphql answer serves every graphql call. The people search keeps only the
        // person card, which is why its results have length 1.
        linkedIn("voyager/api/graphql", graph)
        val done = runJobs(
            "p" to """"action":"linkedin_people_search","args":{"keywords":"sales"}""",
            "c" to """"action":"linkedin_company_search","args":{"keywords":"acme","engine":"linkedin"}""",
            "s" to """"action":"linkedin_search_capabilities","args":{}""",
        )
        val people = done.getValue("p").getJSONObject("result")
        val person = people.getJSONArray("results").getJSONObject(0)
        assertEquals(1, people.getJSONArray("results").length())
        assertEquals("Dana Lee", person.getString("name"))
        assertEquals("Acme", person.getString("company"))
        // The query string on the card's navigation URL is dropped from linkedin_url.
        assertEquals("https://www.linkedin.com/in/dana-lee", person.getString("linkedin_url"))
        // profile_urn is the fsd_profile URN nested inside the entity result URN.
        assertEquals("urn:li:fsd_profile:DaNa1", person.getString("profile_urn"))
        // No Sales Navigator seat on this account: the search falls back to LinkedIn's own.
        assertEquals("linkedin", people.getString("engineUsed"))
        // The fallback reason records the HTTP status of the failed first attempt.
        assertEquals("http-404", people.getString("engineFallbackReason"))
        val company = done.getValue("c").getJSONObject("result").getJSONArray("results").getJSONObject(0)
        assertEquals("Acme", company.getString("name"))
        // location is the middle part of the secondary subtitle split on its dots. The follower
        // count below is parsed with the thousands separator removed, so 2,883 becomes 2883.
        assertEquals("Berlin", company.getString("location"))
        assertEquals(2883, company.getInt("followerCount"))
        // company_urn is the card's trackingUrn, unchanged.
        assertEquals("urn:li:company:1234", company.getString("company_urn"))
        assertEquals("linkedin", done.getValue("s").getJSONObject("result").getString("engine"))
    }

    /**
     * The profile read joins the graph answer's Profile entry and experience component with the
     * company page found by the id 1234 in the logo URN.
     */
    @Test
    fun theTunnelReadsAProfileWithItsExperienceAndCompanyLogos() {
        linkedIn("voyager/api/graphql", graph)
        linkedIn("voyager/api/organization/companies/1234", acme)
        val done = runJobs(
            "1" to """"action":"linkedin_person_profile","args":{"linkedin_url":"https://www.linkedin.com/in/dana-lee/"}""",
            "2" to """"action":"linkedin_fetch_profile","args":{"linkedin_url":" "}""",
        )
        val profile = done.getValue("1").getJSONObject("result")
        assertEquals("Dana Lee", profile.getString("name"))
        assertEquals("Berlin", profile.getString("location"))
        assertEquals("urn:li:fsd_profile:DaNa1", profile.getString("profileUrn"))
        val role = profile.getJSONArray("experience").getJSONObject(0)
        assertEquals("VP Sales", role.getString("title"))
        assertEquals("Jan 2021 - Present", role.getString("dates"))
        // The logo artifacts have widths 100 and 200; the 200 one is chosen and appended to
        // rootUrl.
        assertEquals("https://media.licdn.com/company-logo_200/acme-200.png", role.getString("logoUrl"))
        assertEquals("acme.example", role.getString("companyDomain"))
        // A blank linkedin_url counts as missing. That job still finishes with an error result, so
        // the queue completes.
        assertEquals("missing linkedin_url or profileUrn", done.getValue("2").getJSONObject("result").getString("error"))
    }

    @Test
    fun theTunnelIngestsAProfilesPosts() {
        // The posts answer carries a single Update whose commentary text is checked later in the
        // forwarded body.
        linkedIn("voyager/api/graphql", """{"included":[{"${'$'}type":"com.linkedin.voyager.dash.feed.Update",
            "commentary":{"text":{"text":"We are hiring in Berlin"}}}]}""")
        val done = runJobs(
            "1" to """"action":"linkedin_posts_for_profile","args":{"profileUrn":"urn:li:fsd_profile:DaNa1","contactId":"c-1"}""",
        )
        val result = done.getValue("1").getJSONObject("result")
        assertTrue(result.getBoolean("ok"))
        // The raw graphql answer is forwarded to the ingest endpoint together with the contact id
        // taken from the job.
        val ingested = stored("/api/linkedin/posts/ingest-raw")
        assertEquals("c-1", ingested.getString("contactId"))
        assertTrue(ingested.getJSONObject("rawJson").toString().contains("We are hiring in Berlin"))
    }

    @Test
    fun theTunnelSyncsACompanysJobsWithTheirDetails() {
        // The guest search answers with one job card in HTML. Its id, title, link, location and
        // list date are read from the card's classes and attributes.
        linkedInPage("jobs-guest/jobs/api/seeMoreJobPostings/search", ("""<li><div class="base-card" data-entity-urn="urn:li:jobPosting:4001">
            <a class="base-card__full-link" href="https://www.linkedin.com/jobs/view/account-executive-4001?trk=x"></a>
            <h3 class="base-search-card__title">Account Executive</h3><span class="job-search-card__location">Berlin (Hybrid)</span>
            <time class="job-search-card__listdate" datetime="2026-11-02"></time></div></li>"""))
        linkedInPage("jobs-guest/jobs/api/jobPosting/4001", ("""<div class="show-more-less-html__markup">Sell Acme.</div>
            <span class="num-applicants__caption">1,204 applicants</span><ul><li class="description__job-criteria-item">
            <h3 class="description__job-criteria-subheader">Seniority level</h3><span class="description__job-criteria-text">Mid-Senior level</span></li></ul>"""))
        val done = runJobs(
            "1" to """"action":"linkedin_jobs_for_company","args":{"linkedinCompanyId":1234,"companyId":"co-1","maxDetailFetches":5}""",
            "2" to """"action":"linkedin_jobs_for_company","args":{"linkedinCompanyId":""}""",
        )
        val result = done.getValue("1").getJSONObject("result")
        assertEquals(1, result.getInt("listed"))
        assertEquals(1, result.getInt("descriptionsSent"))
        val job = stored("/api/companies/co-1/linkedin-jobs/ingest").getJSONArray("jobs").getJSONObject(0)
        assertEquals("4001", job.getString("linkedinJobId"))
        assertEquals("Account Executive", job.getString("title"))
        // remoteType comes from the parenthesised part of the card's location.
        assertEquals("Hybrid", job.getString("remoteType"))
        // The date-only datetime attribute becomes a full UTC timestamp at midnight.
        assertEquals("2026-11-02T00:00:00.000Z", job.getString("postedAt"))
        // The tracking query is stripped from the card link.
        assertEquals("https://www.linkedin.com/jobs/view/account-executive-4001", job.getString("applyUrl"))
        assertEquals("Sell Acme.", job.getString("description"))
        assertEquals("Mid-Senior level", job.getString("seniorityLevel"))
        // The applicants caption 1,204 applicants parses to 1204.
        assertEquals(1204, job.getInt("applicantCount"))
        // An empty company id is treated as missing.
        assertEquals("missing linkedinCompanyId", done.getValue("2").getJSONObject("result").getString("error"))
    }

    @Test
    fun theTunnelSyncsTheInbox() {
        linkedIn("voyager/api/voyagerMessagingGraphQL/graphql", """{"data":{"data":{"messengerConversationsByCategoryQuery":{
            "elements":[{"entityUrn":"urn:li:msg_conversation:(urn:li:fsd_profile:AbC123,2-xyz)","unreadCount":2,
              "conversationParticipants":[{"hostIdentityUrn":"urn:li:fsd_profile:DaNa1",
                "participantType":{"member":{"firstName":{"text":"Dana"},"lastName":{"text":"Lee"},"headline":{"text":"VP Sales at Acme"}}}}],
              "messages":{"elements":[{"body":{"text":"Talk Friday?"},"deliveredAt":1700000000000,
                "sender":{"hostIdentityUrn":"urn:li:fsd_profile:DaNa1"}}]}}],
            "metadata":{}}}}}""")
        val done = runJobs(
            "1" to """"action":"linkedin_inbox_sync","args":{"workspaceId":"ws-1"}""",
            "2" to """"action":"linkedin_inbox_sync","args":{}""",
        )
        val result = done.getValue("1").getJSONObject("result")
        assertTrue(result.getBoolean("success"))
        assertEquals(1, result.getInt("conversations"))
        // What the phone sent, as the stand-in's log keeps it (the stand-in files it as conversation rows).
        val sent = JSONObject(servers.running.log.last { "/sync-conversations " in it }.substringAfter("/sync-conversations "))
        assertEquals("ws-1", sent.getString("workspaceId"))
        val row = sent.getJSONArray("conversations").getJSONObject(0)
        assertEquals("Dana Lee", row.getString("participantName"))
        assertEquals("Talk Friday?", row.getString("lastMessageText"))
        // The sender's URN differs from the mailbox URN checked below, which is the profile inside
        // the conversation URN, so the message is inbound.
        assertEquals(false, row.getBoolean("lastMessageIsOutbound"))
        // read is false for a conversation with an unreadCount of 2.
        assertEquals(false, row.getBoolean("read"))
        assertEquals("urn:li:fsd_profile:AbC123", stored("/api/linkedin/messaging/sync-account").getString("mailboxUrn"))
        assertEquals("missing workspaceId", done.getValue("2").getJSONObject("result").getString("error"))
    }

    @Test
    fun theTunnelPostsAndResharesOnLinkedIn() {
        val done = runJobs(
            "1" to """"action":"linkedin_create_post","args":{"text":"Our Q4 report is out","visibility":"CONNECTIONS"}""",
            "2" to """"action":"linkedin_post_share","args":{"postUrn":"urn:li:fsd_update:(urn:li:activity:7001,MAIN_FEED)"}""",
            "3" to """"action":"linkedin_create_post","args":{"text":"  "}""",
        )
        assertTrue(done.getValue("1").getJSONObject("result").getBoolean("ok"))
        assertTrue(done.getValue("2").getJSONObject("result").getBoolean("ok"))
        assertEquals("missing text", done.getValue("3").getJSONObject("result").getString("error"))
        // Log lines hold method, URL and body separated by spaces, so cutting twice after a space
        // leaves the JSON body.
        val shares = servers.running.log.filter { it.startsWith("POST https://www.linkedin.com/voyager/api/graphql") }
            .map { JSONObject(it.substringAfter(' ').substringAfter(' ')).getJSONObject("variables").getJSONObject("post") }
        // Only two graphql posts reach LinkedIn: the blank-text job stops with an error before
        // calling it.
        assertEquals(2, shares.size)
        assertEquals("Our Q4 report is out", shares[0].getJSONObject("commentary").getString("text"))
        assertEquals("CONNECTIONS", shares[0].getJSONObject("visibilityDataUnion").getString("visibilityType"))
        // The reshare sends the activity URN taken from inside the update URN.
        assertEquals("urn:li:activity:7001", shares[1].getString("rootBroadcastUrn"))
    }

    @Test
    fun theTunnelPassesRawCallsAndRefusesUnknownActions() {
        // Stores a plain JSON answer for the raw call to return unchanged.
        linkedIn("voyager/api/identity/profiles/dana-lee", """{"firstName":"Dana"}""")
        val done = runJobs(
            "1" to """"action":"linkedin_api","args":{"url":"https://www.linkedin.com/voyager/api/identity/profiles/dana-lee"}""",
            "2" to """"action":"linkedin_api","args":{"url":"https://evil.example/voyager/api/me"}""",
            "3" to """"action":"linkedin_send_fax","args":{}""",
        )
        val raw = done.getValue("1").getJSONObject("result")
        assertEquals(200, raw.getInt("status"))
        assertEquals("Dana", raw.getJSONObject("data").getString("firstName"))
        // A URL off the LinkedIn host is refused with an error result instead of being fetched.
        assertEquals("Invalid LinkedIn URL", done.getValue("2").getJSONObject("result").getString("error"))
        assertEquals("Unsupported tunnel action: linkedin_send_fax", done.getValue("3").getJSONObject("result").getString("error"))
        // The phone told the app it is up before taking the queue.
        assertNotNull(servers.running.resources.store["api.example/api/linkedin/tunnel/heartbeat"])
    }

    @Test
    fun enrichingAPersonSavesTheProfileWithItsCompanies() {
        linkedIn("voyager/api/graphql", graph)
        linkedIn("voyager/api/organization/companies/1234", acme)
        connect()
        // Called directly rather than as a tunnel job. connect still runs first so a session
        // exists.
        runBlocking { LinkedInPhone.enrich("person", "c-1", "vanity_name", "dana-lee", trustIdentity = true) }
        val saved = stored("/api/contacts/c-1/linkedin-enrichment")
        assertTrue(saved.getBoolean("trustIdentity"))
        val result = saved.getJSONObject("result")
        // Index 2 of included is graph's Profile entry, after the person and company cards, so
        // profileJson is the graph answer as served.
        assertEquals("dana-lee", result.getJSONObject("profileJson").getJSONArray("included").getJSONObject(2).getString("publicIdentifier"))
        // Preloaded companies are keyed by the numeric id from the experience logo URN.
        assertEquals("Acme", result.getJSONObject("preloadedCompanies").getJSONObject("1234")
            .getJSONObject("companyJson").getJSONObject("data").getString("name"))
    }

    @Test
    fun enrichingFailsWhenLinkedInKnowsNoSuchProfile() {
        connect()
        // No graphql answer is stored here, so the lookup for the vanity name finds no profile and
        // enrich throws.
        val error = runCatching { runBlocking { LinkedInPhone.enrich("person", "c-1", "vanity_name", "nobody", false) } }.exceptionOrNull()
        assertEquals("LinkedIn returned no profile for this record", error?.message)
        // A failed enrichment writes nothing to the contact's enrichment endpoint.
        assertEquals(null, servers.running.resources.store["api.example/api/contacts/c-1/linkedin-enrichment"])
    }

    @Test
    fun aPlaceFromTheLocationListIsSearchedByItsOwnGeoId() {
        connect()
        // What the prospect search's location picker offers for what the person types, and the id it then searches by.
        fun geoId(typed: String, name: String) = runBlocking { LinkedInPhonePorts.searchGeos(typed) }.getJSONArray("geos")
            .let { geos -> (0 until geos.length()).map { geos.getJSONObject(it) } }.single { it.getString("name") == name }.getString("geoId")
        assertEquals("102380872", geoId("Boston", "Greater Boston Area"))
        assertEquals("105214831", geoId("Bangalore", "Bangalore Area"))
    }
    /**
     * The signed-in member's user id as it appears in table rows, compared against synced_by.
     */
    private val sam = "0a1b2c3d-0000-4000-8000-000000000001"
    /**
     * A getter, so each use reads the current servers.running tables.
     */
    private val tables get() = servers.running.tables
    /**
     * One unread thread with two messages, the later one sent by me, shared by the message sync
     * tests.
     */
    private val avaThread = """{"id":"2-ava-sam","with":"ava-brooks","read":false,"messages":[
        {"from":"ava-brooks","text":"Can we talk pricing?","at":"2026-12-01T10:00:00Z"},{"from":"me","text":"Sure, Thursday?","at":"2026-12-01T11:00:00Z"}]}"""

    /** Settings > Integrations > LinkedIn's "Message sync on this phone", with LinkedIn signed in here and Ava's thread
     *  kept on LinkedIn ([synced]: and already synced by Sam, without its messages or Ava's name and picture). */
    private fun messageSync(synced: Boolean = false) {
        // The thread list is served under _conversations as a one-element array.
        linkedIn("_conversations", "[$avaThread]")
        // With synced set, seeds a row for the thread that has its conversation id and participant
        // URN but no name, picture or messages, leaving those for the fill actions.
        if (synced) tables.rows("linkedin_conversations") += row("id" to "c-ava", "workspace_id" to "0b000000-0000-4000-8000-000000000001",
            "synced_by" to sam, "is_group" to false, "linkedin_conversation_id" to "2-ava-sam", "participant_linkedin_urn" to "urn:li:fsd_profile:ava-brooks")
        connect()
        phone.open("/settings?tab=integrations")
        phone.tap("LinkedIn")
        phone.tap("Message sync on this phone")
    }

    /**
     * Expects exactly one row per conversation id; single fails on none or on several.
     */
    private fun thread(id: String) = tables.rows("linkedin_conversations").single { Tables.text(it["linkedin_conversation_id"]) == id }

    @Test
    fun anAccountAllowedToSyncIsListedAndCanBeRemoved() {
        connect()
        phone.open("/settings?tab=integrations")
        phone.tap("LinkedIn")
        phone.tap("Allow Sam Rivera to sync messages")
        // The allowed account is shown by its public profile path, built from the MiniProfile's
        // publicIdentifier.
        phone.waitFor("linkedin.com/in/sam-rivera")
        phone.waitGone("Allow Sam Rivera to sync messages")
        phone.tap("Remove")
        phone.waitFor("Allow Sam Rivera to sync messages")
    }

    /**
     * Moves the start from 09:00 to 08:00 and the end from 18:00 to 20:00, then reopens the screen
     * to check that both values come back.
     */
    @Test
    fun bothActiveHoursPickedAreThereOnReopening() {
        open("/settings?tab=integrations")
        phone.tap("LinkedIn")
        phone.tap("09:00")
        phone.tap("08:00")
        phone.tap("18:00")
        phone.tap("20:00")
        // Waits for the saved settings to contain the end hour before leaving, so reopening reads
        // what was written.
        waitForStandIn { "active_hours_end" in servers.running.resources.store["api.example/api/linkedin/automation/settings"].toString() }
        phone.back()
        phone.tap("LinkedIn")
        phone.waitFor("20:00")
        phone.waitFor("08:00")
    }

    /**
     * The default shows 24 a day. One + step shows 2 an hour and 48 a day, so the day figure is 24
     * times the hourly rate.
     */
    @Test
    fun theSyncRateReadsWholeSyncsAnHourAndADay() {
        open("/settings?tab=integrations")
        phone.tap("LinkedIn")
        phone.tap("Message sync on this phone")
        phone.waitFor("24 / day")
        phone.tap("+")
        phone.waitFor("2 / hour")
        phone.waitFor("48 / day")
    }

    @Test
    fun syncConversationsFilesLinkedInsThreadsWithTheirLatestMessage() {
        messageSync()
        phone.tap("Sync Conversations")
        phone.waitFor("LinkedIn conversations synced")
        val row = thread("2-ava-sam")
        // The new row is attributed to the signed-in member and carries the participant URN from
        // the thread.
        assertEquals(sam, Tables.text(row["synced_by"]))
        assertEquals("urn:li:fsd_profile:ava-brooks", Tables.text(row["participant_linkedin_urn"]))
        val last = tables.rows("linkedin_messages").single { it["conversation_id"] == row["id"] }
        // Only the thread's latest message is stored, and it is outbound because it came from me.
        assertEquals(listOf("Sure, Thursday?", "true"), listOf(Tables.text(last["content"]), Tables.text(last["is_outbound"])))
    }

    @Test
    fun fillSenderInfoPutsEachPicturelessThreadsPersonOnIt() {
        linkedIn("_members", """[{"id":"101","slug":"ava-brooks","name":"Ava Brooks","headline":"VP Sales at Contoso",
            "picture":"https://media.licdn.com/dms/image/ava-200.jpg"}]""")
        messageSync(synced = true)
        phone.tap("Fill sender info")
        // The button first shows its progress count for the one thread, then the summary line.
        phone.waitFor("Fill sender info (0/1)")
        phone.waitFor("Sender info: 1 of 1 found, 1 threads updated")
        val row = thread("2-ava-sam")
        assertEquals("Ava Brooks", Tables.text(row["participant_name"]))
        assertEquals("https://media.licdn.com/dms/image/ava-200.jpg", Tables.text(row["participant_picture_url"]))
    }

    @Test
    fun fillEmptyThreadsFetchesAThreadsMessagesAndStampsIt() {
        messageSync(synced = true)
        phone.tap("Fill empty threads")
        phone.waitFor("Fill empty threads (0/1)")
        phone.waitFor("Filled 1 of 1 threads with 2 messages")
        val messages = tables.rows("linkedin_messages").filter { Tables.text(it["conversation_id"]) == "c-ava" }
        // Inbound messages take the thread participant's name and outbound ones read You, in
        // thread order.
        assertEquals(listOf("Ava Brooks: Can we talk pricing?", "You: Sure, Thursday?"),
            messages.map { "${Tables.text(it["sender_name"])}: ${Tables.text(it["content"])}" })
        // The thread is stamped as backfilled once its messages are in.
        assertNotNull(Tables.text(thread("2-ava-sam")["messages_backfilled_at"]))
    }
}
