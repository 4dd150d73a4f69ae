package company.thetool.everything

import android.webkit.CookieManager
import company.thetool.everything.linkedin.LinkedInSession
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

/** LinkedIn on this phone: the session the sign-in WebView leaves, checked against the LinkedIn stand-in. */
class LinkedInTest : AppTest() {

    private fun signInOnLinkedIn() {
        // What the connect screen's WebView holds once the person has signed in to LinkedIn.
        CookieManager.getInstance().setCookie("https://www.linkedin.com", "li_at=AQEDAT-session; Path=/")
        CookieManager.getInstance().setCookie("https://www.linkedin.com", "JSESSIONID=\"ajax:1234\"; Path=/")
        servers.running.resources.store["www.linkedin.com/voyager/api/me"] = Json.parseToJsonElement(
            """{"included":[{"${'$'}type":"com.linkedin.voyager.identity.shared.MiniProfile","firstName":"Sam","lastName":"Rivera",
               "occupation":"Head of Sales","publicIdentifier":"sam-rivera","entityUrn":"urn:li:fs_miniProfile:AbC123"}]}""",
        )
    }

    @Test
    fun theHomeScreenShowsTheConnectedAccount() {
        signInOnLinkedIn()
        signIn()
        phone.waitFor("Account menu")
        phone.open("/linkedin")
        phone.waitFor("Sam Rivera")
        assertEquals(LinkedInSession.State.Connected, LinkedInSession.state.value)
    }

    @Test
    fun disconnectingForgetsTheSession() {
        signInOnLinkedIn()
        signIn()
        phone.waitFor("Account menu")
        phone.open("/linkedin")
        phone.tap("Disconnect")
        phone.waitFor("Not signed in on this phone")
        assertEquals(LinkedInSession.State.SignedOut, LinkedInSession.state.value)
    }
}
