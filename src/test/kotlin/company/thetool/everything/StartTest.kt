package company.thetool.everything

import android.app.Notification
import android.app.NotificationManager
import company.thetool.everything.auth.Auth
import company.thetool.everything.features.calls.CallEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start: signing up, in and out through MainActivity's sign-in screen and the shell. */
class StartTest : AppTest() {

    @Test
    fun signUpWithTheEmailedCode() {
        phone.type("Email", "new.user@example.org")
        phone.type("Password", "a-new-password")
        phone.tap("Create account")
        phone.waitFor("Check your email")
        phone.type("Code", servers.running.auth.codes.getValue("new.user@example.org"))
        phone.tap("Verify code")
        phone.waitFor("Account menu")
        assertEquals("new.user@example.org", Auth.session.value?.email)
    }

    @Test
    fun aRouteOpenedWhileSignedOutShowsAfterSignIn() {
        phone.open("/deals")
        signIn()
        phone.waitFor("Northwind annual renewal")
    }

    @Test
    fun signInShowsTheShellWithItsTabBar() {
        signIn()
        phone.waitFor("Account menu")
        val texts = phone.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Brief", "Inbox", "Meetings", "Search", "Menu")))
    }

    @Test
    fun aWrongPasswordShowsItsError() {
        signIn(password = "not-the-password")
        phone.waitFor("Invalid login credentials")
        assertNull(Auth.session.value)
    }

    @Test
    fun signOutFromTheAccountMenu() {
        signIn()
        phone.tap("Account menu")
        phone.tap("Sign out")
        phone.waitFor("Create account")
        assertNull(Auth.session.value)
    }

    @Test
    fun aPushedMessageShowsItsNotification() {
        signIn()
        phone.waitFor("Account menu")
        phone.push(mapOf("title" to "Maya Chen", "body" to "Can we move the renewal call?", "url" to "/deals"))
        val shown = rule.activity.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { it.notification.extras }
        assertEquals(listOf("Maya Chen" to "Can we move the renewal call?"),
            shown.map { it.getCharSequence(Notification.EXTRA_TITLE).toString() to it.getCharSequence(Notification.EXTRA_TEXT).toString() })
    }

    @Test
    fun aPushedCallInviteRings() {
        signIn()
        phone.waitFor("Account menu")
        phone.push(mapOf("callSid" to "CA100", "from" to "+15550100", "contactName" to "Maya Chen"))
        phone.waitUntil { CallEngine.state.value.status == CallEngine.Status.Ringing }
        assertEquals("Maya Chen", CallEngine.state.value.party?.name)
        CallEngine.decline()
        phone.waitUntil { CallEngine.state.value.status == CallEngine.Status.Idle }
    }
}
