package company.thetool.everything

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Media: the library of videos and screenshots, a meeting recording, a screenshot and the web editor route. */
class MediaTest : AppTest() {

    /**
     * Seeds one video with its detail, its completed transcript and one screenshot with its
     * detail. Each call to `put` replaces the body for that path. The list and detail share one
     * `video` string, so title and duration match on both screens.
     */
    private fun seedLibrary() {
        val video = """{"id":"v1","title":"Discovery call with Northwind","created_at":"2025-01-06T10:00:00Z","duration_ms":754000,"meeting_source":"zoom"}"""
        put("/api/videos", "[$video]")
        put("/api/videos/v1", """{"video":$video}""")
        put("/api/videos/v1/transcript", """{"transcript":{"status":"completed","headline":"Northwind wants a pilot","next_steps":["Send the pilot plan"]}}""")
        put("/api/screenshots", """[{"id":"s1","title":"Pricing page","source":"android","created_at":"2025-01-06T10:00:00Z"}]""")
        // The fractional width checks how it is shown: 1179.6 must appear as "1179", which
        // truncates, where rounding would give "1180".
        put("/api/screenshots/s1", """{"screenshot":{"id":"s1","title":"Pricing page","width":1179.6,"height":2556,"created_at":"2025-01-06T10:00:00Z"}}""")
    }

    @Test
    fun theLibraryOpensAMeetingRecording() {
        seedLibrary()
        open("/videos")
        phone.tap("Discovery call with Northwind")
        phone.waitFor("Northwind wants a pilot")
        phone.waitFor("• Send the pilot plan")
    }

    @Test
    fun aRecordingsTimelineReadsItsLength() {
        seedLibrary()
        open("/videos/v1")
        // 754,000 ms: twelve and a half minutes, the ruler's last mark.
        phone.waitUntil { "12:34" in phone.texts() }
        // 754000 read as seconds rather than milliseconds gives 754000 / 3600 ≈ 209 hours, so a
        // "209:" label would show the unit was misread.
        assertTrue(phone.texts().toString(), phone.texts().none { "209:" in it })
    }

    @Test
    fun theLibraryOpensAScreenshot() {
        seedLibrary()
        open("/videos")
        phone.tap("Screenshots")
        phone.tap("Pricing page")
        phone.waitFor("1179 × 2556")
    }

    @Test
    fun backFromAScreenshotShowsTheScreenshotsList() {
        seedLibrary()
        open("/videos")
        phone.tap("Screenshots")
        phone.tap("Pricing page")
        phone.waitFor("1179 × 2556")
        phone.back()
        phone.waitGone("1179 × 2556")
        phone.tap("Pricing page")
        phone.waitFor("1179 × 2556")
    }

    @Test
    fun uploadedScreenshotsAreListedAfterReopening() {
        val image = java.io.File("src/main/res/drawable-nodpi/ui_message.png")
        open("/videos")
        phone.tap("Screenshots")
        phone.waitFor("Pricing page")
        // Uploads twice. `it` is the pass index (0, then 1), so after each pass the list must hold
        // `it + 1` items titled "Screenshot", which is 1 and then 2.
        repeat(2) {
            phone.tap("Add screenshot")
            phone.pick(image)
            phone.waitFor("Screenshot added")
            phone.waitUntil { phone.texts().count { it == "Screenshot" } == it + 1 }
        }
        // Leaves for another route and comes back, so the count below must come from a fresh load
        // of the list rather than from the screen's memory.
        phone.open("/home")
        phone.open("/videos")
        phone.tap("Screenshots")
        phone.waitFor("Pricing page")
        phone.waitUntil { phone.texts().count { it == "Screenshot" } == 2 }
    }

    @Test
    fun pullingTheLibraryDownReloadsIt() {
        seedLibrary()
        open("/videos")
        phone.waitFor("Discovery call with Northwind")
        // Replaces the list body after the first load; the new title can only appear if the
        // pull-down swipe refetches.
        put("/api/videos", """[{"id":"v2","title":"Pricing review with Contoso","created_at":"2025-01-07T10:00:00Z"}]""")
        phone.swipe("Discovery call with Northwind", "down", 300f)
        phone.waitFor("Pricing review with Contoso")
    }

    @Test
    fun aScreenshotOpensFullScreenAndCloses() {
        put("/api/screenshots/s1", """{"screenshot":{"id":"s1","title":"Pricing page","image_url":"https://app.example/shots/s1.png"}}""")
        open("/screenshots/s1")
        phone.waitFor("Pricing page")
        phone.tap("View full screen")
        phone.tap("Close")
        phone.waitGone("Close")
        phone.waitFor("Pricing page")
    }

    @Test
    fun aMissingScreenshotSaysSo() {
        open("/screenshots/gone")
        phone.waitFor("This screenshot was deleted or you don't have access to it.")
    }

    @Test
    fun trimOpensTheRecordingInTheWebEditor() {
        seedLibrary()
        open("/videos/v1")
        phone.waitFor("Northwind wants a pilot")
        action("Trim")
        // `url` is written on the UI thread and read by the polling lambda. The WebView and its
        // shadow are touched inside `runOnUiThread`, and polling continues until a loaded URL
        // mentions `v1`.
        var url: String? = null
        phone.waitUntil {
            rule.runOnUiThread {
                url = webViews(rule.activity.window.decorView).mapNotNull { shadowOf(it).lastLoadedUrl }.firstOrNull { "v1" in it }
            }
            url != null
        }
        // The editor is the web app's video page with `embed=true`, not the API host.
        assertEquals("https://app.sample.example/videos/v1?embed=true", url)
    }
}
