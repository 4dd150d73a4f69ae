package company.thetool.everything

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import company.thetool.everything.features.meetings.MeetingRecorder
import company.thetool.everything.features.meetings.MeetingsPendingDeletes
import company.thetool.everything.features.meetings.MtgDate
import company.thetool.everything.standins.Tables
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate

/** Meetings: the calendar from the calendar API, the composer, meeting types and recording a meeting. */
class MeetingsTest : AppTest() {

    /**
     * A getter, so each read fetches the store's current value and sees changes the app made
     * since. The cast assumes the key holds an array; a test that replaces it with an object must
     * not read `events` afterwards.
     */
    private val events get() = servers.running.resources.store["api.example/api/calendar/events"] as JsonArray

    /**
     * Builds an ISO offset date-time for today at `hour`:00 in `MtgDate.zone`, which is the same
     * zone the app uses to decide what "today" is. For example, `at(10)` yields today's date,
     * `T10:00`, and the zone's offset. The seconds are omitted because they are zero.
     */
    private fun at(hour: Int) = LocalDate.now(MtgDate.zone).atTime(hour, 0).atZone(MtgDate.zone).toOffsetDateTime().toString()

    /** Today's events as the calendar API answers them: one of ours, one cancelled, one that doesn't decode. */
    private fun seedEvents() {
        // Replaces the whole events array rather than merging, so every test starts from exactly
        // these three entries.
        servers.running.resources.store["api.example/api/calendar/events"] = Json.parseToJsonElement("""[
            {"id":"ev1","status":"confirmed","summary":"Pipeline review","organizer":{"email":"sam@everything.example","self":true},
             "start":{"dateTime":"${at(10)}"},"end":{"dateTime":"${at(11)}"},"reminders":{"useDefault":false,"overrides":[{"method":"popup","minutes":30}]}},
            {"id":"ev2","status":"cancelled","summary":"Dropped sync","start":{"dateTime":"${at(12)}"},"end":{"dateTime":"${at(13)}"}},
            {"id":"ev3","summary":"Broken event","attendees":"not a list","start":{"dateTime":"${at(14)}"}}]""")
    }

    @Test
    fun theCalendarShowsTodaysEventsLessCancelledAndUndecodableOnes() {
        seedEvents()
        // Appends a 7 AM event, which is earlier than the 8 AM the day view normally opens at.
        events.let { servers.running.resources.store["api.example/api/calendar/events"] = JsonArray(it + Json.parseToJsonElement(
            """{"id":"ev5","status":"confirmed","summary":"Early standup","start":{"dateTime":"${at(7)}"},"end":{"dateTime":"${at(8)}"}}""")) }
        open("/calendar")
        phone.waitFor("Pipeline review")
        val texts = phone.texts()
        assertFalse(texts.toString(), texts.any { "Dropped sync" in it || "Broken event" in it })
        // The day opens at 8 AM or its first meeting: the 7 AM one is in sight, not scrolled above the view; so too
        // on paging to the next day and back.
        repeat(2) { i ->
            if (i == 1) { phone.tap("Next"); phone.tap("Previous"); phone.waitFor("Early standup") }
            // `boundsInRoot` is clipped by the scroll viewport. If the node were partly scrolled
            // above the view, its clipped height would fall below its own measured height, so the
            // two must match within one pixel.
            val early = rule.onNodeWithText("Early standup").fetchSemanticsNode()
            assertEquals(if (i == 0) "on opening" else "on paging back", early.size.height.toFloat(), early.boundsInRoot.height, 1f)
        }
    }

    @Test
    fun theMonthIsPagedByItsNextAndPreviousButtons() {
        seedEvents()
        open("/calendar")
        phone.tap("Month")
        val month = LocalDate.now(MtgDate.zone)
        phone.tap("Next")
        // Uses the same formatter as the app, so the month name matches its locale and zone.
        phone.waitFor(MtgDate.format(month.plusMonths(1), "MMMM"))
        phone.tap("Previous")
        phone.waitFor(MtgDate.format(month, "MMMM"))
    }

    @Test
    fun anotherUsersCalendarShowsOnlyTheirOwnMeetingsUntilTheirsIsPicked() {
        // Two events owned by different user ids, each with an organizer marked as self.
        put("/api/calendar/events", """[
            {"id":"ev1","status":"confirmed","summary":"Pipeline review","organizer":{"email":"sam@everything.example","self":true},
             "owner_user_id":"0a1b2c3d-0000-4000-8000-000000000001","start":{"dateTime":"${at(10)}"},"end":{"dateTime":"${at(11)}"}},
            {"id":"ev2","status":"confirmed","summary":"Hiring sync","organizer":{"email":"alex@everything.example","self":true},
             "owner_user_id":"0a1b2c3d-0000-4000-8000-000000000002","start":{"dateTime":"${at(12)}"},"end":{"dateTime":"${at(13)}"}}]""")
        // Signed in as the second user, only the event with their owner id may show until the
        // teammate's calendar is switched on.
        signIn("alex@everything.example")
        phone.waitFor("Account menu")
        phone.open("/calendar")
        phone.waitFor("Hiring sync")
        assertFalse(phone.texts().toString(), phone.texts().any { "Pipeline review" in it })
        phone.open("/calendar?tab=agenda")
        phone.waitFor("Hiring sync")
        assertFalse(phone.texts().toString(), phone.texts().any { "Pipeline review" in it })
        // A teammate's calendar picked in the options lays their meetings over one's own.
        phone.open("/calendar?tab=calendar")
        phone.tap("Calendar options")
        switchOf("Sam Rivera")
        phone.back()
        phone.waitFor("Pipeline review")
    }

    @Test
    fun creatingAMeetingPostsItToTheCalendar() {
        seedEvents()
        // The `new` query opens the composer straight away.
        open("/calendar?new")
        phone.waitFor("Schedule meeting")
        phone.type("Meeting title", "Quarterly planning")
        phone.tap("Does not repeat")
        val today = LocalDate.now(MtgDate.zone)
        // The repeat option's label is built from today's weekday, so it changes with the day the
        // test runs.
        phone.tap("Weekly on ${MtgDate.format(today, "EEEE")}")
        phone.tap("Send")
        phone.waitUntil { events.any { (it as JsonObject)["summary"]?.jsonPrimitive?.content == "Quarterly planning" } }
        phone.waitUntil { "Schedule meeting" !in phone.texts() }
        // The full composer invites the guests.
        assertTrue(servers.running.log.any { "POST https://api.example/api/calendar/events " in it && "\"sendUpdates\":\"all\"" in it })
        // Still on the calendar when it loads again, each day from its own: none on the month's days before it, and the next week's too.
        phone.open("/calendar?tab=calendar")
        phone.tap("Month")
        phone.waitFor("Quarterly planning")
        // Texts come in screen order. The first listing must come after the text equal to today's
        // day number, so no earlier cell of the month shows it.
        phone.texts().let { t -> assertTrue(t.toString(), t.indexOf("Quarterly planning") > t.indexOf("${today.dayOfMonth}")) }
        phone.open("/calendar?tab=agenda")
        // At least two listings: this week's occurrence and the weekly repeat after it.
        phone.waitUntil { phone.texts().count { it == "Quarterly planning" } >= 2 }
        // The next week's opens its meeting: its place, a Google Meet video call, and the Meet made with the invite as its join button.
        phone.longPress("Quarterly planning", 2)
        phone.tap("Open")
        phone.waitFor("Join on Google Meet")
        // A link pasted on its sheet is kept with it (under its iCalUID) and listed by its host.
        phone.type("Paste a link", "https://plans.example/q1")
        phone.tap("Add")
        phone.waitFor("plans.example")
        phone.tap("Edit")
        phone.waitFor("Edit meeting")
        phone.waitFor("Google Meet")
        // Moved a day on, it is on that day, and so are the others: none on the weekday it was on.
        val moved = today.plusDays(8)
        phone.tap("Date")
        // The picker opens on the occurrence's month. If moving one day crosses into a new month,
        // for example when today + 7 is a month's last day, it must be paged forward first.
        if (moved.month != today.plusDays(7).month) phone.tap("Change to next month")
        // The day cells are tapped by their US-English accessible label, in the form "weekday,
        // month day, year".
        phone.tap(moved.format(java.time.format.DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", java.util.Locale.US)))
        phone.tap("Done")
        phone.tap("Save changes")
        phone.waitFor("Saved")
        phone.open("/calendar?tab=agenda")
        phone.waitFor(MtgDate.format(moved, "d MMMM, yyyy"))
        // The old date heading must be gone from the agenda, so the later occurrences moved as
        // well and not just the edited one.
        assertFalse(phone.texts().toString(), MtgDate.format(today.plusDays(7), "d MMMM, yyyy") in phone.texts())
    }

    @Test
    fun aNewMeetingStartedOverAnotherTakesNeitherItsRepeatNorItsCalendars() {
        // Two connected calendar accounts and none hidden, so the composer offers a choice of
        // account.
        put("/api/calendar/sources", """{"sources":[{"account_id":"work","email":"sam@everything.example"},
            {"account_id":"home","email":"sam@home.example"}],"hidden":[]}""")
        open("/calendar?new")
        phone.waitFor("Schedule meeting")
        phone.tap("sam@everything.example")
        phone.tap("Both calendars")
        phone.tap("Does not repeat")
        phone.tap("Weekly on ${MtgDate.format(LocalDate.now(MtgDate.zone), "EEEE")}")
        // The page's New meeting, tapped while that one is still open, starts another in its place.
        phone.tap("New meeting")
        phone.type("Meeting title", "One-off chat")
        phone.tap("Send")
        phone.waitGone("Schedule meeting")
        // `single` also requires that exactly one event POST was made. The body must carry no
        // recurrence and only the first account, so the second composer started clean.
        val sent = servers.running.log.single { "POST https://api.example/api/calendar/events " in it }
        assertTrue(sent, "recurrence" !in sent && "\"calendarAccountIds\":[\"work\"]" in sent)
    }

    @Test
    fun theRecordingsTabListsTheRecordings() {
        servers.running.tables.rows("videos") += row("id" to "v2", "title" to "Pilot sync with Contoso", "owner_id" to "0a1b2c3d-0000-4000-8000-000000000001",
            "created_at" to "2026-12-08T10:00:00Z", "duration_ms" to 600000, "meeting_source" to "microsoft_teams")
        open("/calendar?tab=recordings")
        phone.waitFor("Discovery call with Northwind")
        // The Teams chip keeps the Teams recordings.
        phone.tap("Teams")
        phone.waitGone("Discovery call with Northwind")
        phone.waitFor("Pilot sync with Contoso")
        // The chip that clears the filter stays offered while a source is picked.
        assertTrue(phone.texts().toString(), "All sources" in phone.texts())
    }

    @Test
    fun theRecordingsLinkOpenedAgainOpensRecordings() {
        open("/calendar?tab=recordings")
        phone.waitFor("Record a meeting")
        // Switches to another tab in the page. Reopening the recordings link afterwards must land
        // on recordings, not on the tab last shown.
        phone.tap("Recordings")
        phone.tap("Calendar")
        phone.waitFor("Pick a month")
        phone.open("/calendar?new")
        phone.waitFor("Schedule meeting")
        phone.back()
        phone.open("/calendar?tab=recordings")
        phone.waitFor("Record a meeting")
    }

    @Test
    fun theRecordingsLinkOpenedFromAnotherTabOpensRecordings() {
        open("/calendar?new")
        phone.waitFor("Schedule meeting")
        phone.back()
        phone.tap("Brief")
        phone.open("/calendar?tab=recordings")
        phone.waitFor("Record a meeting")
    }

    @Test
    fun aRecordingIsFiledUnderANewCategory() {
        open("/calendar?tab=recordings")
        phone.tap("Categorise")
        phone.type("New category", "Pilot review")
        phone.tap("Add")
        // Waits on the screen; the follow-up reload is what checks the category was stored.
        phone.waitUntil { "Pilot review" in phone.texts() }
        // Still filed when the list loads again, after another screen.
        phone.open("/videos")
        phone.open("/calendar?tab=recordings")
        phone.waitFor("Discovery call with Northwind")
        phone.waitUntil { "Pilot review" in phone.texts() }
    }

    @Test
    fun aRecordingDeletedFromItsCardLeavesTheList() {
        // A lambda so that each call reads the table's current rows.
        val videos = { servers.running.tables.rows("videos") }
        open("/calendar?tab=recordings")
        phone.waitFor("Discovery call with Northwind")
        phone.tap("Delete")
        phone.waitFor("Recording deleted")
        phone.waitGone("Discovery call with Northwind")
        // Left at once, within the Undo window: the delete is still made.
        phone.tap("Brief")
        waitForStandIn { videos().none { it["id"]?.jsonPrimitive?.content == "v1" } }
        // Still gone when the list loads again, after another screen.
        phone.open("/videos")
        phone.open("/calendar?tab=recordings")
        phone.waitFor("No recordings yet")
        // Its page keeps no transcript.
        phone.open("/videos/v1")
        phone.waitFor("No transcript yet.")
        assertFalse("Northwind wants a pilot" in phone.texts())
    }

    @Test
    fun aShareLinkIsMadeAndRevoked() {
        // `as?` yields null until the first share link is stored, so the waits below treat "none
        // yet" and "no key" alike.
        val links = { servers.running.resources.store["api.example/api/videos/v1/share"] as? JsonArray }
        open("/videos/v1")
        action("Share links")
        phone.waitFor("No share links yet.")
        phone.tap("New share link")
        phone.waitFor("Share link created")
        phone.waitUntil { links()?.size == 1 }
        // The token is read from the stored row; the screen and the clipboard must both show this
        // same value.
        val token = Tables.text((links()!!.single() as JsonObject)["token"])!!
        phone.waitFor("/watch/$token")
        // The page's own Copy link copies the video's link now too.
        phone.back()
        action("Copy link")
        phone.waitFor("Share link copied")
        action("Share links")
        phone.tap("Copy")
        phone.waitFor("Link copied")
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        // The copied link is on the app host under `/watch/`, not the API host.
        assertEquals("https://app.example/watch/$token", clipboard!!.primaryClip?.getItemAt(0)?.text.toString())
        phone.tap("Revoke")
        phone.waitFor("Link revoked")
        // Revoking removes the stored row, so the store's array ends up empty.
        waitForStandIn { links()?.isEmpty() == true }
        phone.waitFor("No share links yet.")
        phone.back()
        action("Copy link")
        // With no links left, Copy link on the page reports that none exists instead of copying.
        phone.waitFor("This recording has no share link")
    }

    @Test
    fun aClipOfARecordingOpensOnItsOwnPage() {
        open("/videos/v1")
        action("Create clip")
        phone.waitFor("Clip title")
        // The start and end fields are found by their placeholder texts. 01:00 to 01:30 is 30 s,
        // which is the 30000 ms asserted below.
        phone.type("00:00", "01:00")
        phone.type("00:30", "01:30")
        phone.tap("Create clip")
        phone.waitFor("Clip created")
        // `single` requires exactly one row whose parent is the recording, meaning the clip was
        // created once.
        val clip = servers.running.tables.rows("videos").single { Tables.text(it["parent_video_id"]) == "v1" }
        assertEquals("30000", Tables.text(clip["duration_ms"]))
        phone.waitFor("Discovery call with Northwind (clip)")
    }

    @Test
    fun aPreviewGifStartsWhereItWasChosen() {
        open("/videos/v1")
        action("Choose preview GIF")
        // The thumbnail at the midpoint of the 754 s recording: 754 / 2 = 377 s. `mmss` shows it
        // as the app labels it, and it is stored as 377000 ms.
        phone.tap(MtgDate.mmss(754.0 / 2))
        phone.waitFor("Preview GIF set")
        waitForStandIn { Tables.text(servers.running.tables.rows("videos").single { Tables.text(it["id"]) == "v1" }["preview_gif_start_ms"]) == "377000" }
    }

    @Test
    fun aRecordingsNotesAndActionItemsAreSaved() {
        put("/api/videos/v1/transcript", """{"transcript":{"status":"completed","headline":"Northwind wants a pilot",
            "sections":[{"heading":"Pilot","bullets":[{"text":"Two teams"},{"text":"Starts in May","at":95.0}]}],
            "action_items":[{"item":"Send the pilot plan","completed":false}]}}""")
        // Reads the transcript object back from the store each call, to see what the app saved.
        val saved = { (servers.running.resources.store["api.example/api/videos/v1/transcript"] as JsonObject)["transcript"] as JsonObject }
        open("/videos/v1")
        phone.tap("Notes")
        phone.tap("Edit")
        // Replaces the first bullet with two lines. The second line matches the existing timed
        // bullet's text, which is how it keeps its `at`.
        phone.type("Two teams", "Three teams\nStarts in May")
        phone.tap("Done")
        phone.waitFor("• Three teams")
        phone.waitUntil { "Three teams" in saved()["sections"].toString() }
        // The point left as it was keeps its time in the call.
        assertTrue(saved()["sections"].toString(), "\"at\":95" in saved()["sections"].toString())
        phone.tap("Action items")
        phone.tap("Send the pilot plan")
        // Tapping the item toggles it, and the stored item must flip to completed.
        phone.waitUntil { "\"completed\":true" in saved()["action_items"].toString() }
        // The page reads the edits back when it opens again.
        phone.open("/videos/v1")
        phone.tap("Notes")
        phone.waitFor("• Three teams")
    }

    @Test
    fun aRecordingsPageShowsItsSpeakers() {
        put("/api/videos/v1", """{"video":{"id":"v1","title":"Discovery call with Northwind","duration_ms":754000,
            "participants":["Maya Chen","Liam Ortiz"]}}""")
        open("/videos/v1")
        phone.waitFor("Northwind wants a pilot")
        assertTrue(phone.texts().containsAll(listOf("Maya Chen", "Liam Ortiz")))
    }

    /** Moves the seeded Pipeline review down by two hours of the calendar's grid, as a finger drags it. */
    private fun movePipelineReviewDown() {
        seedEvents()
        open("/calendar")
        phone.longPress("Pipeline review")
        phone.tap("Move or resize")
        // Dragged down by two hours of the grid, as far as from its 11 AM line to its 1 PM line.
        val hours = rule.onNodeWithText("1 PM").fetchSemanticsNode().positionInRoot.y -
            rule.onNodeWithText("11 AM").fetchSemanticsNode().positionInRoot.y
        // Moves in ten equal steps whose sum is that distance, then releases, all within the
        // node's own touch space.
        rule.onNodeWithText("Pipeline review").performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(0f, hours / 10)) }
            up()
        }
        phone.waitFor("Moved to")
    }

    @Test
    fun aMeetingMovedOnTheCalendarIsRescheduled() {
        movePipelineReviewDown()
        // Both lambdas re-read the store on each call, so polling sees the PATCH once it lands.
        val moved = { events.map { it as JsonObject }.single { it["id"]?.jsonPrimitive?.content == "ev1" } }
        val time = { o: JsonObject, k: String -> java.time.OffsetDateTime.parse((o[k] as JsonObject)["dateTime"]!!.jsonPrimitive.content).toInstant() }
        // The start must be later than the seeded 10:00.
        phone.waitUntil { time(moved(), "start") > java.time.OffsetDateTime.parse(at(10)).toInstant() }
        // A move keeps the length: the seeded 10:00 to 11:00 is 3600 s.
        assertEquals(3600, java.time.Duration.between(time(moved(), "start"), time(moved(), "end")).seconds)
        // The toast names the new start, formatted as the app formats times.
        phone.waitFor("Moved to ${MtgDate.time(time(moved(), "start"))}")
    }

    @Test
    fun anUndoneMoveThatTheServerRefusesSaysSo() {
        movePipelineReviewDown()
        // The calendar is down when Undo is tapped, so the meeting stays where it was moved.
        put("/api/calendar/events", """{"_status":503}""")
        phone.tap("Undo")
        phone.waitFor("Couldn't undo the move")
    }

    @Test
    fun aCalendarSwitchedOffInTheOptionsIsHiddenAndSaved() {
        seedEvents()
        put("/api/calendar/sources", """{"sources":[{"account_id":"work","email":"sam@everything.example"},
            {"account_id":"home","email":"sam@home.example"}],"hidden":[]}""")
        // Tags only the Pipeline review event with the second account, so hiding that account must
        // hide that one event.
        servers.running.resources.store["api.example/api/calendar/events"] = JsonArray(events.map { e ->
            if ((e as JsonObject)["id"]?.jsonPrimitive?.content == "ev1") JsonObject(e + ("source_account_id" to JsonPrimitive("home"))) else e
        })
        open("/calendar")
        phone.waitFor("Pipeline review")
        phone.tap("Calendar options")
        switchOf("sam@home.example")
        waitForStandIn { "home" in (servers.running.resources.store["api.example/api/calendar/sources"] as JsonObject)["hidden"].toString() }
        phone.back()
        phone.waitGone("Pipeline review")
    }

    /** Taps the switch at the end of the options row labelled [text], where a finger reaches it. */
    private fun switchOf(text: String) {
        phone.waitFor(text)
        val label = rule.onNodeWithText(text)
        val node = label.fetchSemanticsNode()
        // Climbs to the root node, whose size is the whole window.
        var top = node; while (top.parent != null) top = top.parent!!
        // Offsets in `performTouchInput` are local to the label. The root's width minus 45 dp
        // gives a screen x near the right edge, and subtracting the label's x converts it to label
        // space. For example, on a 1080 px root at density 2.625, with the label at x = 48, this
        // gives 1080 − 118.125 − 48 = 913.875.
        val x = top.size.width - with(rule.density) { 45.dp.toPx() } - node.positionInRoot.x
        label.performTouchInput { click(Offset(x, center.y)) }
    }

    /** Today's events and an all-day one of ours, on the calendar tab. */
    private fun openAllDay() {
        seedEvents()
        val today = LocalDate.now(MtgDate.zone)
        (servers.running.resources.store["api.example/api/calendar/events"] as JsonArray).let { list ->
            servers.running.resources.store["api.example/api/calendar/events"] = JsonArray(list + Json.parseToJsonElement(
                """{"id":"ev4","status":"confirmed","summary":"Team offsite","organizer":{"email":"sam@everything.example","self":true},
                   "start":{"date":"$today"},"end":{"date":"${today.plusDays(1)}"}}"""))
        }
        open("/calendar?tab=calendar")
        // Waits for the short weekday header, where all-day events sit.
        phone.waitFor(MtgDate.format(today, "EEE"))
    }

    @Test
    fun anAllDayEventsMenuEditsIt() {
        openAllDay()
        phone.longPress("Team offsite")
        phone.tap("Edit")
        phone.waitFor("Save changes")
    }

    @Test
    fun anAllDayEventIsOpenedFromTheDayHeader() {
        openAllDay()
        phone.tap("Team offsite")
        phone.tap("Delete")
        // Deleting from the sheet must remove the event from the store; the screen check follows.
        phone.waitUntil { events.none { (it as JsonObject)["id"]?.jsonPrimitive?.content == "ev4" } }
        assertFalse("Team offsite" in phone.texts())
    }

    @Test
    fun aGuestPickedFromTheSuggestionsAndAReminderAreSent() {
        seedEvents()
        open("/calendar?new")
        phone.waitFor("Schedule meeting")
        phone.type("Meeting title", "Pilot kickoff")
        phone.type("Name or email", "Maya")
        // The suggestion is picked by its email. The chip must then show the contact's name from
        // the people data.
        phone.tap("maya@northwind.example")
        phone.waitFor("Maya Chen")
        // Unticks the 10-minute default and picks 30 minutes, so the stored event must carry a
        // 30-minute reminder.
        phone.tap("10 minutes before")
        phone.tap("30 minutes before")
        phone.tap("Send")
        phone.waitUntil { events.any { (it as JsonObject)["summary"]?.jsonPrimitive?.content == "Pilot kickoff" } }
        val sent = events.map { it as JsonObject }.single { it["summary"]?.jsonPrimitive?.content == "Pilot kickoff" }
        assertTrue(sent.toString(), "maya@northwind.example" in sent["attendees"].toString() && "\"minutes\":30" in sent["reminders"].toString())
        // On the calendar when it loads again.
        phone.open("/calendar?tab=agenda")
        phone.waitFor("Pilot kickoff")
    }

    @Test
    fun aGuestWithARecordOpensThatPersonFromTheEvent() {
        // The guest's address differs from the contact's only in letter case. The contact's title
        // line must still appear, so matching ignores case.
        put("/api/calendar/events", """[{"id":"ev1","status":"confirmed","summary":"Pipeline review",
            "organizer":{"email":"sam@everything.example","self":true},
            "attendees":[{"email":"Maya@Northwind.example","responseStatus":"accepted"}],
            "start":{"dateTime":"${at(10)}"},"end":{"dateTime":"${at(11)}"}}]""")
        val maya = servers.running.tables.rows("contacts").single { it["email"]?.jsonPrimitive?.content == "maya@northwind.example" }
        open("/calendar")
        phone.tap("Pipeline review")
        phone.waitFor("VP Operations · Northwind")
        phone.tap("Maya Chen")
        phone.tap("Open Maya Chen")
        // The person's page shows that contact's phone number from the table row.
        phone.waitFor(maya["phone"]!!.jsonPrimitive.content)
    }

    @Test
    fun aGuestWithoutARecordIsAddedToThePeople() {
        put("/api/calendar/events", """[{"id":"ev1","status":"confirmed","summary":"Pipeline review",
            "organizer":{"email":"sam@everything.example","self":true},
            "attendees":[{"email":"dana@newco.example","displayName":"Dana Fox","responseStatus":"accepted"}],
            "start":{"dateTime":"${at(10)}"},"end":{"dateTime":"${at(11)}"}}]""")
        open("/calendar")
        phone.tap("Pipeline review")
        phone.tap("Dana Fox")
        // The guest has no contact row, so the sheet offers to create one. The table must then
        // hold the name and email from the invite.
        phone.tap("Add to everything")
        phone.waitFor("Add Dana Fox to everything")
        phone.tap("Add")
        phone.waitFor("Added to everything")
        waitForStandIn {
            servers.running.tables.rows("contacts").any { it["name"]?.jsonPrimitive?.content == "Dana Fox" && it["email"]?.jsonPrimitive?.content == "dana@newco.example" }
        }
        phone.tap("Dana Fox")
        phone.waitFor("Open Dana Fox")
    }

    @Test
    fun anEventsPrepShowsItsFirstKnownGuestsBriefsAndLastTouch() {
        val maya = servers.running.tables.rows("contacts").single { it["email"]?.jsonPrimitive?.content == "maya@northwind.example" }
        val id = maya["id"]!!.jsonPrimitive.content
        val company = maya["company_id"]!!.jsonPrimitive.content
        // The first guest has no contact; the second does. The prep shows the known one's brief.
        put("/api/calendar/events", """[{"id":"ev1","status":"confirmed","summary":"Pipeline review",
            "organizer":{"email":"sam@everything.example","self":true},
            "attendees":[{"email":"dana@newco.example"},{"email":"maya@northwind.example"}],
            "start":{"dateTime":"${at(10)}"},"end":{"dateTime":"${at(11)}"}}]""")
        // The brief body holds JSON encoded as a string, so its quotes are escaped twice.
        put("/api/briefs/contact/$id", """{"brief":"{\"bullets\":[{\"text\":\"Wants a two-team pilot\"}]}"}""")
        put("/api/briefs/company/$company", """{"brief":"{\"bullets\":[{\"text\":\"Renewal due in March\"}]}"}""")
        // The latest conversation's snippet is shown as the last touch.
        put("/api/inbox/entity-conversations", """{"conversations":[{"id":"c1","snippet":"Thanks for the demo"}]}""")
        open("/calendar")
        phone.tap("Pipeline review")
        phone.waitFor("Prep")
        phone.waitFor("• Wants a two-team pilot")
        phone.waitFor("Last touch · Thanks for the demo")
        phone.waitFor("• Renewal due in March")
    }

    @Test
    fun theSeededMeetingsRecordingOpensFromTheEvent() {
        // Opens a seeded event by its id and date. Its linked recording is listed on the event.
        open("/calendar?event=1c000000-0000-4000-8000-000000000001&date=2026-12-07")
        phone.tap("Recording: Discovery call with Northwind")
        phone.waitFor("Northwind wants a pilot")
    }

    @Test
    fun aMeetingWithoutATitleIsNotSent() {
        seedEvents()
        open("/calendar?new")
        phone.waitFor("Schedule meeting")
        phone.tap("Send")
        phone.waitFor("Enter a meeting title")
        // Still the three seeded events, so nothing was posted.
        assertEquals(3, events.size)
    }

    @Test
    fun editingAMeetingPatchesTheEvent() {
        seedEvents()
        open("/calendar")
        phone.tap("Pipeline review")
        phone.tap("Edit")
        phone.waitFor("Edit meeting")
        // The form starts on the event's own reminder, which a rename keeps.
        phone.waitFor("30 minutes before")
        phone.type("Pipeline review", "Q1 Pipeline review")
        // A Google Meet picked on the edit gets its Meet link, as a new meeting's does.
        phone.tap("No location")
        phone.tap("Video call")
        phone.tap("Save changes")
        phone.waitUntil {
            events.any { (it as JsonObject)["id"]?.jsonPrimitive?.content == "ev1" && it["summary"]?.jsonPrimitive?.content == "Q1 Pipeline review" }
        }
        // The PATCH body must carry the event's original 30-minute reminder.
        assertTrue(servers.running.log.any { "PATCH https://api.example/api/calendar/events/ev1" in it && "\"reminderMinutes\":30" in it })
        phone.waitUntil { "Edit meeting" !in phone.texts() }
        phone.waitFor("Q1 Pipeline review")
        // Still renamed when the calendar loads again.
        phone.open("/calendar?tab=agenda")
        phone.tap("Q1 Pipeline review")
        // The added video call gives the reopened event a join button.
        phone.waitFor("Join meeting")
    }

    @Test
    fun aMeetingsEditSendsWhatWasEmptiedAndKeepsItsShowAs() {
        // Seeded as free (`transparent`), private, with one guest and a description, so the edit
        // form can show what was cleared or kept.
        put("/api/calendar/events", """[{"id":"ev1","status":"confirmed","summary":"Focus block","description":"Bring the Q3 numbers",
            "transparency":"transparent","visibility":"private","attendees":[{"email":"jo@kestrel.example"}],
            "organizer":{"email":"sam@everything.example","self":true},"start":{"dateTime":"${at(10)}"},"end":{"dateTime":"${at(11)}"}}]""")
        open("/calendar")
        phone.tap("Focus block")
        phone.tap("Edit")
        // The form starts from the meeting: Free and Private, not Busy and Default.
        phone.waitFor("Private")
        phone.tap("Private")
        phone.tap("Default")
        // The guest's pill's x, just after its name.
        val guest = rule.onAllNodes(hasText("jo@kestrel.example"), useUnmergedTree = true)
        val shown = guest.fetchSemanticsNodes().size
        // Clicks 15 dp to the right of the last matching node, on the pill's remove control. The
        // wait below confirms that fewer nodes match afterwards.
        guest.onLast().performTouchInput { click(Offset(width + 15.dp.toPx(), centerY)) }
        phone.waitUntil { guest.fetchSemanticsNodes().size < shown }
        // Typing an empty string clears the description field, which is found by its current text.
        phone.type("Bring the Q3 numbers", "")
        phone.type("Focus block", "Deep work")
        phone.tap("Save changes")
        phone.waitGone("Edit meeting")
        // The emptied description and guest list and the Default visibility are sent; the untouched Show as stays Free.
        val ev = events.single() as JsonObject
        // An absent visibility or description counts as the default, so the checks accept either
        // an absent or an explicit value.
        assertEquals(ev.toString(), "default", ev["visibility"]?.jsonPrimitive?.content ?: "default")
        assertEquals(ev.toString(), "", ev["description"]?.jsonPrimitive?.content.orEmpty())
        assertEquals(ev.toString(), 0, (ev["attendees"] as? JsonArray)?.size ?: 0)
        assertEquals(ev.toString(), "transparent", ev["transparency"]?.jsonPrimitive?.content)
    }

    @Test
    fun anInviteAnsweredOnItsSheetStaysAnswered() {
        // An invite from someone else, in which the signed-in user's own attendee entry has not
        // been answered yet.
        put("/api/calendar/events", """[{"id":"ev1","status":"confirmed","summary":"Board sync","organizer":{"email":"lena@board.example"},
            "attendees":[{"email":"sam@everything.example","self":true,"responseStatus":"needsAction"}],
            "description":"<p>Agenda: <a href=\"https://docs.example/q3\">https://docs.example/q3</a></p>",
            "start":{"dateTime":"${at(10)}"},"end":{"dateTime":"${at(11)}"}}]""")
        open("/calendar")
        phone.tap("Board sync")
        phone.waitFor("1 awaiting")
        // A link whose text is its address shows once.
        phone.waitUntil { "Agenda: https://docs.example/q3" in phone.texts() }
        phone.tap("Yes")
        phone.back()
        // Read again from the calendar: the answer is kept.
        phone.open("/calendar?event=ev1")
        phone.waitFor("1 yes")
    }

    @Test
    fun anEventDeletedAndLeftAtOnceStaysDeleted() {
        seedEvents()
        open("/calendar")
        phone.tap("Pipeline review")
        phone.tap("Delete")
        phone.waitFor("Event deleted")
        // Leaves the tab right after deleting, while the Undo window is still open.
        phone.tap("Brief")
        // Reopened within the Undo window: still hidden, and gone once the delete is made.
        phone.tap("Meetings")
        phone.waitFor("Today")
        assertFalse(phone.texts().any { "Pipeline review" in it })
        // The delete counts as made only once the store lacks the event and
        // `MeetingsPendingDeletes` holds nothing more to send.
        phone.waitUntil { events.none { (it as JsonObject)["id"]?.jsonPrimitive?.content == "ev1" } && MeetingsPendingDeletes.isEmpty() }
        phone.waitUntil { phone.texts().none { "Pipeline review" in it } }
    }

    @Test
    fun meetingTypesListBookingLinksAndCreateOne() {
        // Seeds one booking link, so the list is not empty.
        servers.running.resources.store["api.example/api/calendar/booking-links"] =
            Json.parseToJsonElement("""[{"id":"bl1","slug":"intro","name":"Intro call","slot_durations":[30]}]""")
        open("/calendar?tab=meeting-types")
        phone.waitFor("Intro call")
        phone.tap("New meeting type")
        phone.type("Intro call", "Product demo")
        // The link is lowercased as it is typed: letters typed in front of "call" stay there, one after another.
        phone.type("intro-call", "xcall")
        phone.press("xcall", "Backspace", at = 1)
        // Targets the editable field whose text contains "call". "D" and then "emo " are typed
        // before it and must end up as "demo-call": lowercased, with the space turned into a
        // hyphen.
        val slug = rule.onNode(hasSetTextAction() and hasText("call", substring = true))
        slug.performTextInput("D")
        slug.performTextInput("emo ")
        phone.tap("Create")
        val links = { servers.running.resources.store["api.example/api/calendar/booking-links"] as JsonArray }
        phone.waitUntil { links().any { (it as JsonObject)["name"]?.jsonPrimitive?.content == "Product demo" } }
        assertTrue(links().toString(), links().any { (it as JsonObject)["slug"]?.jsonPrimitive?.content == "demo-call" })
        phone.waitUntil { "Create" !in phone.texts() }
    }

    @Test
    fun bookingSettingsThatFailToLoadAreNotOfferedForSaving() {
        put("/api/calendar/booking-config", """{"_status":500,"error":"down"}""")
        open("/calendar?tab=meeting-types")
        phone.tap("Booking page settings")
        phone.waitFor("Couldn't load settings")
        // When loading fails, the save button must never appear.
        phone.waitGone("Save settings")
    }

    @Test
    fun aMeetingSentWithAMeetingTypeCountsAsBooked() {
        servers.running.resources.store["api.example/api/calendar/booking-links"] =
            Json.parseToJsonElement("""[{"id":"bl1","slug":"intro","name":"Intro call","slot_durations":[30]}]""")
        open("/calendar?new")
        phone.type("Meeting title", "Intro with Maya")
        // Picking a meeting type in the composer ties the sent meeting to that booking link, so
        // its count reads 1 booked.
        phone.tap("Select meeting type (optional)")
        phone.tap("Intro call")
        phone.tap("Send")
        phone.waitGone("Schedule meeting")
        phone.open("/calendar?tab=meeting-types")
        phone.waitFor("1 booked")
    }

    @Test
    fun recordingAMeetingUploadsItAsAVideo() {
        // Grants the microphone permission up front through Robolectric's application shadow, so
        // recording can start without a prompt.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open("/calendar?tab=recordings")
        phone.tap("Record a meeting")
        phone.waitFor("Stop and save")
        // The microphone's part: the shadow MediaRecorder writes nothing to the output file.
        val file = MeetingRecorder::class.java.getDeclaredField("file").apply { isAccessible = true }.get(MeetingRecorder) as File
        // 2048 bytes counting 0, 1, 2 and so on, wrapping every 256. The stored object's size must
        // match exactly.
        file.writeBytes(ByteArray(2048) { it.toByte() })
        phone.tap("Stop and save")
        phone.waitFor("Recording saved. Transcribing now.")
        // Exactly one stored object under `videos/` is expected, and it holds the uploaded
        // recording.
        val stored = servers.running.storage.objects.entries.single { it.key.startsWith("videos/") }
        assertEquals(2048, stored.value.bytes.size)
        val finalize = servers.running.log.single { "/api/videos/upload-finalize" in it }
        // The finalize request must mark the upload as a meeting and name the stored object's key
        // after `videos/`.
        assertTrue(finalize, "\"isMeeting\":true" in finalize && stored.key.substringAfter("videos/") in finalize)
        // After saving, the recorder's phase is back to idle, so a new recording can start.
        assertEquals(MeetingRecorder.Phase.Idle, MeetingRecorder.phase.value)
    }
}
