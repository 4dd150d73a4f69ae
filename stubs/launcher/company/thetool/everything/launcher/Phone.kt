// What a person does on the phone, for the launcher and the tests: tap, hold, swipe, type, back, wait, sleep, open,
// push, pick, browse, texts, shot.
package company.thetool.everything.launcher

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.activity.ComponentDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.IdlingRegistry
import androidx.test.platform.app.InstrumentationRegistry
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RuntimeEnvironment
import androidx.test.espresso.IdlingResource
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import company.thetool.everything.push.NotificationOpenActivity
import company.thetool.everything.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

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
        // "TEXT #N": the Nth match, topmost window first.
        val nth = Regex("(.*) #(\\d+)").matchEntire(rest)
        val text = nth?.groupValues?.get(1) ?: rest
        val n = nth?.groupValues?.get(2)?.toInt() ?: 1
        when (verb) {
            "tap" -> tap(text, n)
            "hold" -> longPress(text, n)
            // swipe TEXT DIRECTION [DP]
            "swipe" -> Regex("(.*) (up|down|left|right)(?: (\\d+))?").matchEntire(rest)?.let { swipe(it.groupValues[1], it.groupValues[2], it.groupValues[3].toFloatOrNull()) }
                ?: error("swipe TEXT up|down|left|right [DP], not \"$rest\"")
            "type" -> {
                // A label of several words is quoted: type "Deal name" Big renewal
                val quoted = Regex("\"([^\"]*)\"\\s*(.*)").matchEntire(rest)
                if (quoted != null) type(quoted.groupValues[1], quoted.groupValues[2])
                else type(rest.substringBefore(' '), rest.substringAfter(' ', ""))
            }
            "back" -> back()
            "enter" -> { field(rest).performImeAction(); rule.waitForIdle() }
            "press" -> press(rest.substringBeforeLast(' ').removeSurrounding("\""), rest.substringAfterLast(' '))
            "wait" -> waitFor(rest)
            "wait-gone" -> waitGone(rest)
            "sleep" -> sleep(rest.toDouble())
            "open" -> open(rest)
            "push" -> push(Regex("([^\\s=]+)=(\"([^\"]*)\"|\\S*)").findAll(rest)
                .associate { it.groupValues[1] to (if (it.groupValues[2].startsWith('"')) it.groupValues[3] else it.groupValues[2]) })
            "pick" -> pick(File(rest))
            "browse" -> browse()
            // A site's cookie, as the phone's web view holds it once the person has signed in on that site's page.
            "cookie" -> android.webkit.CookieManager.getInstance().setCookie(rest.substringBefore(' '), rest.substringAfter(' '))
            "texts" -> println(texts().joinToString("\n") { "  $it" })
            "shot" -> shot(File(rest))
            else -> error("unknown step: $line")
        }
        takeOpened()
    }

    /** Each page the app has just handed to the phone's browser is printed and kept for `browse` (a file picker's
     *  request stays for `pick`). */
    private fun takeOpened() = rule.activityRule.scenario.onActivity { a ->
        val started = shadowOf(a)
        while (started.peekNextStartedActivity()?.action == Intent.ACTION_VIEW) started.nextStartedActivity.let { opened += it; println("  opened ${it.dataString}") }
    }

    /** The pages the app has handed to the phone's browser since the last [tap] (and [browse]). */
    private val opened = mutableListOf<Intent>()
    private var lastTap = "the start"

    /** The [n]th node showing [text] that can be tapped (topmost window first: a dialog's button before the page's):
     *  exact text first, then a part of it. */
    fun tap(text: String, n: Int = 1) {
        keepTime()
        waitFor(text)
        val shows = hasText(text) or hasContentDescription(text)
        val contains = hasText(text, substring = true) or hasContentDescription(text, substring = true)
        val target = node(shows and hasClickAction(), n)
            ?: node(contains and hasClickAction(), n)
            ?: node(contains, n)
            ?: error("nothing to tap shows \"$text\"")
        bringIntoView(target)
        // A control merged into a tappable card has the card's scroller as its parent; its own scroller is the unmerged tree's.
        if (target.fetchSemanticsNode().boundsInRoot.isEmpty) (node(shows and hasClickAction(), n, unmerged = true) ?: node(contains, n, unmerged = true))?.let(::bringIntoView)
        check(!target.fetchSemanticsNode().boundsInRoot.isEmpty) { "\"$text\" is out of sight: a finger can't reach it" }
        // A page the app opens from here on is this tap's, the one `browse` goes through.
        takeOpened()
        opened.clear()
        lastTap = "tap \"$text\""
        target.performClick()
        rule.waitForIdle()
    }

    /** Scrolls [target] into view and on towards the middle of its scrolling parent, as a person brings what they
     *  tap clear of the bars over the screen's edges (the tab bar over a list's last row). */
    private fun bringIntoView(target: SemanticsNodeInteraction) {
        runCatching { target.performScrollTo() }
        val node = runCatching { target.fetchSemanticsNode() }.getOrNull() ?: return
        var parent = node.parent
        while (parent != null && SemanticsActions.ScrollBy !in parent.config) parent = parent.parent
        val scrollBy = parent?.config?.getOrNull(SemanticsActions.ScrollBy)?.action ?: return
        val delta = node.boundsInRoot.center - parent.boundsInRoot.center
        rule.runOnUiThread { scrollBy(delta.x, delta.y) }
        rule.waitForIdle()
        // A scroller inside another (a card's list on a scrolling page): the page then scrolls until it shows it too.
        parent = parent.parent
        while (parent != null) {
            val outer = parent.config.getOrNull(SemanticsActions.ScrollBy)?.action
            val at = runCatching { target.fetchSemanticsNode() }.getOrNull() ?: return
            val center = at.positionInRoot + Offset(at.size.width / 2f, at.size.height / 2f)
            if (outer != null && !parent.boundsInRoot.contains(center)) {
                val by = center - parent.boundsInRoot.center
                rule.runOnUiThread { outer(by.x, by.y) }
                rule.waitForIdle()
            }
            parent = parent.parent
        }
    }

    /** Types [text] into the field labelled (or showing) [label] in place of what it holds, as a person selects
     *  the field's text and types over it (one action: a field found by what it shows is gone once cleared). */
    fun type(label: String, text: String) {
        keepTime()
        val field = field(label)
        if (field.fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text.isNullOrEmpty()) field.performTextInput(text)
        else field.performTextReplacement(text)
        rule.waitForIdle()
    }

    /** Presses the keyboard's [key] ("Enter" or "Backspace") in the field labelled (or showing) [label]: a finger's tap
     *  there first puts the caret in it (the keys go to the focused field); with [at], the caret then goes before that
     *  character, as a finger tapping there puts it. */
    @OptIn(ExperimentalTestApi::class)
    fun press(label: String, key: String, at: Int? = null) {
        keepTime()
        val pressed = when (key) { "Enter" -> Key.Enter; "Backspace" -> Key.Backspace; else -> error("press Enter or Backspace, not \"$key\"") }
        val field = field(label)
        if (field.fetchSemanticsNode().config.getOrNull(SemanticsProperties.Focused) != true) { bringIntoView(field); field.performClick() }
        if (at != null) field.performTextInputSelection(TextRange(at))
        field.performKeyInput { pressKey(pressed) }
        rule.waitForIdle()
    }

    private fun field(label: String): SemanticsNodeInteraction {
        waitFor(label)
        return node(hasSetTextAction() and hasText(label)) ?: node(hasSetTextAction() and hasText(label, substring = true))
            // A field whose placeholder is a text drawn under it: the field where a finger on that text lands, once
            // that text is scrolled into view (one scrolled out has no bounds).
            ?: node(hasText(label))?.also(::bringIntoView)?.fetchSemanticsNode()?.boundsInRoot?.center?.let { at ->
                node(hasSetTextAction() and SemanticsMatcher("a field under \"$label\"") { it.boundsInRoot.contains(at) })?.let(::kept)
            }
            // A field whose label is a text drawn just above it (a settings field's): the field a finger finds under it.
            ?: node(hasText(label))?.fetchSemanticsNode()?.boundsInRoot?.let { l ->
                node(hasSetTextAction() and SemanticsMatcher("the field below \"$label\"") { f ->
                    f.boundsInRoot.let { it.top >= l.bottom && it.top - l.bottom < 32 * rule.density.density && it.right > l.left }
                })?.let(::kept)
            }
            ?: error("no field \"$label\"")
    }

    /** [found] from here on by its node, not by where it is drawn: focusing a field scrolls it into view. */
    private fun kept(found: SemanticsNodeInteraction) =
        found.fetchSemanticsNode().id.let { id -> rule.onNode(SemanticsMatcher("node $id") { it.id == id }) }

    /** The back key, to the topmost window: an open dialog or sheet (a dialog window) or popup closes first. */
    @Suppress("DEPRECATION")
    fun back() {
        keepTime()
        val top = windows().lastOrNull()
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window?.decorView == top }
        var activityWindow: View? = null
        rule.activityRule.scenario.onActivity { activityWindow = it.window.decorView }
        when {
            dialog is ComponentDialog -> dialog.onBackPressedDispatcher.onBackPressed()
            dialog != null -> dialog.onBackPressed()
            top != null && top != activityWindow -> {
                val now = SystemClock.uptimeMillis()
                top.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
                top.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
            }
            else -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        rule.waitForIdle()
    }

    /** Presses and holds (the [n]th node showing, or labelled, [text]: exact first, then a part of it) past the long-press timeout, on both the test clock and
     *  the main looper's. */
    fun longPress(text: String, n: Int = 1) {
        keepTime()
        waitFor(text)
        val node = node(hasText(text) or hasContentDescription(text), n)
            ?: node(hasText(text, substring = true) or hasContentDescription(text, substring = true), n)
            ?: error("nothing to hold shows \"$text\"")
        node.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1_000)
        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS)
        rule.waitForIdle()
        node.performTouchInput { up() }
        rule.waitForIdle()
    }

    /** Drags a finger from where (the first text showing) [text] is drawn towards [direction] (up, down, left or
     *  right), [dp] far, by default across the control it shows on; the topmost control there (a card over a row) takes
     *  it, as it takes a finger. */
    fun swipe(text: String, direction: String, dp: Float? = null) {
        keepTime()
        waitFor(text)
        val node = node(hasText(text, substring = true) or hasContentDescription(text, substring = true), unmerged = true)
            ?: error("nothing to swipe shows \"$text\"")
        val drawn = node.fetchSemanticsNode()
        val control = generateSequence(drawn) { it.parent }.firstOrNull { it.config.isMergingSemanticsOfDescendants } ?: drawn
        // A finger's moves reach the app a frame apart, its main-thread work running in between.
        var step = Offset.Zero
        node.performTouchInput {
            val across = if (direction == "up" || direction == "down") control.size.height.toFloat() else control.size.width.toFloat()
            val far = dp?.dp?.toPx() ?: across
            val by = when (direction) {
                "up" -> Offset(0f, -far)
                "down" -> Offset(0f, far)
                "left" -> Offset(-far, 0f)
                "right" -> Offset(far, 0f)
                else -> error("swipe up, down, left or right, not \"$direction\"")
            }
            step = by / 10f
            down(center)
        }
        // The finger moves and lifts on its window, where the text it went down on may have scrolled out of the tree.
        val window = generateSequence(drawn) { it.parent }.last().id
            .let { id -> rule.onNode(SemanticsMatcher("the window of \"$text\"") { it.id == id }, useUnmergedTree = true) }
        repeat(10) {
            window.performTouchInput { moveBy(step) }
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        }
        window.performTouchInput { up() }
        rule.waitForIdle()
    }

    /** Waits in real time (the test clock runs ahead of the network) until [text] shows. */
    fun waitFor(text: String, millis: Long = 15_000) =
        waitUntil(millis, { "\"$text\" did not show; on screen: ${texts()}" }) { texts().any { it.contains(text) } }

    /** Waits in real time until [text] no longer shows. */
    fun waitGone(text: String, millis: Long = 15_000) =
        waitUntil(millis, { "\"$text\" still shows" }) { texts().none { it.contains(text) } }

    /** Lets [seconds] pass in real time; the main looper's clock (the app's timers: undo windows, debounces) moves
     *  along. */
    fun sleep(seconds: Double) {
        val millis = (seconds * 1000).toLong()
        val end = System.currentTimeMillis() + millis
        waitUntil(millis + 1_000) { System.currentTimeMillis() >= end }
    }

    /** Real time at the phone's last step. */
    private var lastStep = System.currentTimeMillis()

    /** Moves the main looper's clock on by the real time passed since the last step, running the app's timers that
     *  fell due (a toast's few seconds, undo windows, debounces), as a phone's clock runs on between a person's steps
     *  (the screen's animations move it too, in no real time). */
    private fun keepTime() {
        val now = System.currentTimeMillis()
        val passed = now - lastStep
        lastStep = now
        if (passed > 0) ShadowLooper.idleMainLooper(passed, TimeUnit.MILLISECONDS)
    }

    /** Waits in real time until [check] holds; the main looper's clock (the app's delays) moves along. */
    fun waitUntil(millis: Long = 15_000, failure: () -> String = { "condition not met" }, check: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!check()) {
            if (System.currentTimeMillis() > end) error(failure())
            Thread.sleep(50)
            keepTime()
            rule.waitForIdle()
        }
    }

    /** Opens a route as a notification tap does: the tap's NotificationOpenActivity hands it to the shell. */
    fun open(href: String) {
        keepTime()
        rule.activityRule.scenario.onActivity {
            Robolectric.buildActivity(NotificationOpenActivity::class.java, NotificationOpenActivity.intent(it, href)).setup()
        }
        rule.waitForIdle()
    }

    /** Answers the file picker the app has opened (an ActivityResult launch such as GetContent, OpenDocument or
     *  PickVisualMedia, or a picker intent started for a result) with [file], as the system picker does: RESULT_OK
     *  and a content Uri that the app's ContentResolver opens. */
    fun pick(file: File) {
        keepTime()
        require(file.isFile) { "no file $file" }
        var request: ShadowActivity.IntentForResult? = null
        waitUntil(failure = { "the app opened no file picker" }) {
            rule.activityRule.scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult }
            request != null
        }
        val asked = request!!.intent.let { if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: it else it }
        check(asked.action in PICKERS) { "the app asked for ${asked.action}, not a file" }
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        val result = Intent().setData(PickedFiles.uri(file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        rule.activityRule.scenario.onActivity {
            // The bytes as a stream (every resolver's): a file descriptor's own stream needs java.io's internals.
            shadowOf(it.contentResolver).registerInputStreamSupplier(result.data!!) { file.inputStream() }
            shadowOf(it).receiveResult(request!!.intent, Activity.RESULT_OK, result)
        }
        rule.waitForIdle()
    }

    /** The browser over the app, on the web page the last [tap] opened (an ACTION_VIEW of an https address; it is waited
     *  for, as the app opens it a moment after the tap): the person
     *  goes through it, as through a provider's sign-in, and its redirect into the app's own scheme comes back to
     *  MainActivity as a new intent. The app is stopped meanwhile and resumed on its return, as on a phone. */
    fun browse() {
        keepTime()
        val app = RuntimeEnvironment.getApplication()
        var asked: Intent? = null
        waitUntil(failure = { "the app opened no web page after $lastTap" }) {
            opened += generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }
                .onEach { println("  opened ${it.dataString}") }
            asked = opened.lastOrNull { it.data?.scheme == "https" }
            asked != null
        }
        opened.clear()
        // The browser covers the app: it is paused and stopped until the person comes back.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        var url = asked!!.dataString!!
        val client = OkHttpClient.Builder().followRedirects(false).build()
        val back = thread {
            while (url.startsWith("https:")) url = client.newCall(Request.Builder().url(url).build()).execute().use { it.header("Location") } ?: return@thread
        }.let { it.join(); url.takeUnless { u -> u.startsWith("https:") } }
        // The app's own link comes back to it; the activity then keeps the intent it was started with, by which the
        // test's activity scenario knows it (MainActivity takes the new one as its own).
        if (back != null) rule.activityRule.scenario.onActivity {
            val started = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(back)))
            it.intent = started
        }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    /** Delivers a push message carrying [data] as the platform does: to the messaging service the app's manifest
     *  declares, off the main thread; the main looper runs meanwhile. Prints the notifications it posted. */
    fun push(data: Map<String, String>) {
        val notifications = rule.activity.getSystemService(NotificationManager::class.java)!!
        val before = notifications.activeNotifications.map { it.id }.toSet()
        val extras = Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }
        toMessagingService { it.onMessageReceived(RemoteMessage(extras)) }
        notifications.activeNotifications.filter { it.id !in before }.forEach {
            println("  notification: ${it.notification.extras.getCharSequence("android.title")}: ${it.notification.extras.getCharSequence("android.text")}")
        }
    }

    /** Hands this device a new push [token] as the platform does, to the same messaging service. */
    fun newToken(token: String) = toMessagingService { it.onNewToken(token) }

    /** Runs [call] on the messaging service the app's manifest declares, off the main thread, as the platform
     *  does; the main looper runs meanwhile. */
    private fun toMessagingService(call: (FirebaseMessagingService) -> Unit) {
        keepTime()
        val app = rule.activity.application
        val name = app.packageManager.queryIntentServices(Intent(MESSAGING_EVENT).setPackage(app.packageName), 0)
            .firstOrNull()?.serviceInfo?.name ?: error("no service takes $MESSAGING_EVENT")
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(name) as Class<FirebaseMessagingService>).create().get()
        var failed: Throwable? = null
        val worker = thread { runCatching { call(service) }.onFailure { failed = it } }
        waitUntil(failure = { "the messaging service did not return" }) { !worker.isAlive }
        failed?.let { throw it }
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

    /** The [n]th node [matcher] finds, topmost window first, in the screen's order within a window. */
    private fun node(matcher: SemanticsMatcher, n: Int = 1, unmerged: Boolean = false): SemanticsNodeInteraction? {
        val nodes = rule.onAllNodes(matcher, useUnmergedTree = unmerged)
        val found = nodes.fetchSemanticsNodes()
        if (found.size < n) return null
        val rank = HashMap<Int, Int>()
        windows().forEachIndexed { i, window -> composeRoots(window).forEach { ids(it.semanticsOwner.unmergedRootSemanticsNode) { id -> rank[id] = i } } }
        // Within a window, a node a finger can reach comes before one that a later control covers.
        val order = found.indices.sortedWith(compareByDescending<Int> { rank[found[it].id] ?: -1 }.thenBy { covered(found[it]) })
        return nodes[order[n - 1]]
    }

    /** Whether a control drawn after [node] in its window spans all of it (a drawer's backdrop over the tab bar): a
     *  finger on it lands on that control. A node scrolled out of view (Compose gives it empty bounds) is tapped where
     *  its scroller shows it once scrolled to, so there a control must span what the scroller shows. */
    private fun covered(node: SemanticsNode): Boolean {
        var root = node
        while (true) root = root.parent ?: break
        val drawn = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { drawn += n; n.children.forEach(::walk) }
        walk(root)
        var shown = node
        while (shown.boundsInRoot.isEmpty) shown = shown.parent ?: break
        val inside = HashSet<Int>().also { ids -> ids(shown) { ids += it } }
        return drawn.drop(drawn.indexOfFirst { it.id == node.id } + 1).any {
            it.id !in inside && SemanticsActions.OnClick in it.config &&
                it.boundsInRoot.let { b -> b.intersect(shown.boundsInRoot) == shown.boundsInRoot }
        }
    }

    /** The windows showing Compose content, bottom to top (the order the window manager added them). */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null))
        return (views as List<*>).filterIsInstance<View>().filter { it.isShown && composeRoots(it).isNotEmpty() }
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun ids(n: SemanticsNode, add: (Int) -> Unit) {
        add(n.id)
        n.children.forEach { ids(it, add) }
    }

    private companion object {
        const val MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        val PICKERS = setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK, MediaStore.ACTION_PICK_IMAGES)
    }
}
