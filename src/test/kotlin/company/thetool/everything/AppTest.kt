package company.thetool.everything

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import company.thetool.everything.auth.Auth
import company.thetool.everything.launcher.Phone
import company.thetool.everything.launcher.StandInsRule
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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

    @After
    fun signOut() = runBlocking {
        // Toasts time out on the main looper's clock, which moves only while the phone waits; left up, they would
        // cover the next test's screen.
        Toasts.items.value.forEach { Toasts.dismiss(it.id) }
        Auth.signOut()
    }
}
