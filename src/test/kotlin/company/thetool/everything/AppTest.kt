package company.thetool.everything

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import company.thetool.everything.auth.Auth
import company.thetool.everything.launcher.Phone
import company.thetool.everything.launcher.StandInsRule
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity against the stand-in servers, driven as a person would; signs out after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val servers = StandInsRule()

    @get:Rule(order = 1)
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    val phone by lazy { Phone(rule) }

    fun signIn(email: String = "sam@everything.example", password: String = "everything-demo") {
        phone.type("Email", email)
        phone.type("Password", password)
        phone.tap("Sign in")
    }

    /** Signs in, then opens [href] once the home screen shows. */
    fun open(href: String) {
        signIn()
        phone.waitFor("Account menu")
        phone.open(href)
    }

    /** A page bar action, inline or in the bar's "More" menu. */
    fun action(label: String) {
        if (phone.texts().none { it == label }) phone.tap("More")
        phone.tap(label)
    }

    /** A stand-in table row: numbers, booleans and nulls as such, anything else as text. */
    fun row(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
        k to when (v) { null -> JsonNull; is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v); else -> JsonPrimitive(v.toString()) }
    })

    /** Puts [json] where the stand-in for [host] answers [path]. */
    fun put(path: String, json: String, host: String = "api.example") {
        servers.running.resources.store[servers.running.resources.key(host, path)] = Json.parseToJsonElement(json)
    }

    /** Waits in real time until the stand-in holds what the screen's last action wrote; the app's main looper runs meanwhile. */
    fun waitForStandIn(check: () -> Boolean) = phone.waitUntil(failure = { "the stand-in did not change; on screen: ${phone.texts()}" }) {
        synchronized(servers.running.tables) { check() }
    }

    /** The web views under [v]. */
    fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    @After
    fun signOut() = runBlocking {
        // Toasts time out on the main looper's clock, which moves only while the phone waits; left up, they would
        // cover the next test's screen.
        Toasts.items.value.forEach { Toasts.dismiss(it.id) }
        Auth.signOut()
    }
}
