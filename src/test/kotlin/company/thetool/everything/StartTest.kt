package company.thetool.everything

import company.thetool.everything.auth.Auth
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
}
