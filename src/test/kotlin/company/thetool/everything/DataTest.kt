/*
 * Drives the signed-in app's data layer from end to end. Each test signs in through the inherited
 * helpers and waits for the account menu or profile. It then calls Db, Api or Auth directly,
 * inside runBlocking so the assertions see finished results, and checks the rows, JSON or session
 * that come back. The OAuth test follows the provider's authorize URL by hand and hands its
 * redirect to a fresh MainActivity.
 */
package company.thetool.everything

import android.content.Intent
import android.net.Uri
import company.thetool.everything.api.Api
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.data.str
import company.thetool.everything.ui.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The data layer against the stand-ins, as the signed-in app uses it. */
class DataTest : AppTest() {

    @Test
    fun theProfileLoadsAfterSignIn() {
        signIn()
        phone.tap("Account menu")
        phone.waitFor("Sam Rivera")
        // This runs only after the profile name is on screen, so the workspace id is checked once
        // the load that filled the menu has finished.
        assertEquals("0b000000-0000-4000-8000-000000000001", AppSession.workspaceId)
    }

    @Test
    fun aQueryFiltersOrdersAndEmbeds() {
        signIn()
        phone.waitFor("Account menu")
        val rows = runBlocking {
            Db.from("contacts").select("name, company:companies(name)")
                .eq("company_id", "0d000000-0000-4000-8000-000000000001").order("name", ascending = false)
                .execute().array
        }
        // Descending order on name puts the later-sorting name first, so the two rows sharing the
        // filtered company id come back in reverse alphabetical order.
        assertEquals(listOf("Maya Chen", "Liam Ortiz"), rows.map { it.str("name") })
        // The company alias on the companies embed makes the join a nested object on each row,
        // which str then reads.
        assertEquals("Northwind Trading", (rows[0] as JsonObject)["company"].str("name"))
    }

    @Test
    fun theProductApiRoundTrips() {
        signIn()
        phone.waitFor("Account menu")
        val created = runBlocking { Api.postJson("/api/tasks", mapOf("title" to "Send the proposal")) }
        val id = created.str("id")!!
        val read = runBlocking { Api.getJson("/api/tasks/$id") }
        assertEquals("Send the proposal", read.str("title"))
        assertTrue(servers.running.log.any { "Send the proposal" in it.toString() })
    }

    @Test
    fun aFailedCallRaisesApiFailure() {
        signIn()
        phone.waitFor("Account menu")
        val failure = runCatching { runBlocking { Api.postJson("/api/billing/checkout", mapOf("plan" to "pro")) } }
            .exceptionOrNull()
        // If the call succeeds or throws any other type, the cast fails the test.
        assertEquals(402, (failure as Api.Failure).status)
    }

    @Test
    fun theProviderRedirectSignsIn() {
        val authorize = Auth.oauthUrl("google").toString()
        // Redirects are not followed, so the Location header with the provider's callback can be
        // handed to the app as a deep link.
        val location = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(authorize).build()).execute().use { it.header("Location")!! }
        // The browser hands the redirect to a new MainActivity.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(location))).setup()
        phone.waitFor("Account menu")
        assertEquals("sam@everything.example", Auth.session.value?.email)
    }
}
