// What a person does on the phone, for the launcher and the tests: tap, type, back, wait, open, texts, shot.
package company.thetool.everything.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.ext.junit.rules.ActivityScenarioRule
import company.thetool.everything.push.NotificationOpenActivity
import company.thetool.everything.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

class Phone(val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {

    init {
        IdlingRegistry.getInstance().register(DialogWidths)
    }

    /**
     * Robolectric gives every window the whole display, so each layout pass measures a dialog window that wraps its
     * width twice: at the platform's dialog width, then at the display's. A text field inside stores a new text
     * layout on each of those, which asks for the next pass, and Compose never gets idle. Espresso asks this on
     * every idle check, so a dialog that has just opened takes the display's width (where it ends up anyway) before
     * that loop starts; it never holds the wait up.
     */
    private object DialogWidths : IdlingResource {
        override fun getName() = "dialog widths"
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
        override fun isIdleNow(): Boolean {
            ShadowDialog.getShownDialogs().mapNotNull { it.window }.filter { it.attributes.width == WRAP_CONTENT }
                .forEach { it.setLayout(MATCH_PARENT, WRAP_CONTENT) }
            return true
        }
    }

    fun step(line: String) {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        when (verb) {
            "tap" -> tap(rest)
            "type" -> type(rest.substringBefore(' '), rest.substringAfter(' ', ""))
            "back" -> back()
            "wait" -> waitFor(rest)
            "open" -> open(rest)
            "texts" -> println(texts().joinToString("\n") { "  $it" })
            "shot" -> shot(File(rest))
            else -> error("unknown step: $line")
        }
    }

    /** The first node showing [text] that can be tapped: exact text first, then a part of it. */
    fun tap(text: String) {
        waitFor(text)
        val shows = hasText(text) or hasContentDescription(text)
        val contains = hasText(text, substring = true) or hasContentDescription(text, substring = true)
        val target = node(shows and hasClickAction())
            ?: node(contains and hasClickAction())
            ?: node(contains)
            ?: error("nothing to tap shows \"$text\"")
        runCatching { target.performScrollTo() }
        target.performClick()
        rule.waitForIdle()
    }

    /** Types into the field labelled (or showing) [label]. */
    fun type(label: String, text: String) {
        waitFor(label)
        val field = node(hasSetTextAction() and hasText(label)) ?: node(hasSetTextAction() and hasText(label, substring = true))
            ?: error("no field \"$label\"")
        field.performTextInput(text)
        rule.waitForIdle()
    }

    fun back() {
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Presses and holds (the first node showing) [text] past the long-press timeout, on both the test clock and
     *  the main looper's. */
    fun longPress(text: String) {
        waitFor(text)
        val node = rule.onAllNodes(hasText(text, substring = true)).onFirst()
        node.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1_000)
        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS)
        rule.waitForIdle()
        node.performTouchInput { up() }
        rule.waitForIdle()
    }

    /** Waits in real time (the test clock runs ahead of the network) until [text] shows. */
    fun waitFor(text: String, millis: Long = 15_000) =
        waitUntil(millis, { "\"$text\" did not show; on screen: ${texts()}" }) { texts().any { it.contains(text) } }

    /** Waits in real time until [check] holds; the main looper's clock (the app's delays) moves along. */
    fun waitUntil(millis: Long = 15_000, failure: () -> String = { "condition not met" }, check: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!check()) {
            if (System.currentTimeMillis() > end) error(failure())
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            rule.waitForIdle()
        }
    }

    /** Opens a route as a notification tap does: the tap's NotificationOpenActivity hands it to the shell. */
    fun open(href: String) {
        rule.activityRule.scenario.onActivity {
            Robolectric.buildActivity(NotificationOpenActivity::class.java, NotificationOpenActivity.intent(it, href)).setup()
        }
        rule.waitForIdle()
    }

    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += it }
            n.children.forEach(::walk)
        }
        // Popups and dialogs are roots of their own.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.filter { it.isNotBlank() }
    }

    /** Draws the window as the screen shows it into [file] (PNG). */
    fun shot(file: File) {
        rule.waitForIdle()
        rule.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("  saved ${file.path}")
    }

    private fun node(matcher: androidx.compose.ui.test.SemanticsMatcher): SemanticsNodeInteraction? {
        val nodes = rule.onAllNodes(matcher, useUnmergedTree = false)
        return if (nodes.fetchSemanticsNodes().isEmpty()) null else nodes[0]
    }
}
