package company.thetool.everything.standins

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The stand-ins answer the app's hosts over HTTPS with default trust, inside the Robolectric sandbox. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StandInsTest {
    private lateinit var servers: StandIns.Running
    private val http by lazy { OkHttpClient() }
    private val jsonType = "application/json".toMediaType()

    @Before fun start() { servers = StandIns.start() }
    @After fun stop() = servers.stop()

    private fun call(url: String, body: String? = null, vararg headers: Pair<String, String>): Pair<Int, String> {
        val request = Request.Builder().url(url).apply {
            headers.forEach { (k, v) -> header(k, v) }
            if (body != null) post(body.toRequestBody(jsonType))
        }.build()
        return http.newCall(request).execute().use { it.code to it.body!!.string() }
    }

    @Test fun signUpSignInReadAndRoundTrip() {
        // Sign-up waits for the emailed code; the code signs in.
        val (signUp, _) = call("https://auth-backend.example/auth/v1/signup", """{"email":"new@example.org","password":"pw-123456"}""")
        assertEquals(200, signUp)
        assertEquals(400, call("https://auth-backend.example/auth/v1/token?grant_type=password", """{"email":"new@example.org","password":"pw-123456"}""").first)
        val code = servers.auth.codes.getValue("new@example.org")
        assertEquals(200, call("https://auth-backend.example/auth/v1/verify", """{"type":"magiclink","email":"new@example.org","token":"$code"}""").first)

        val (status, session) = call("https://auth-backend.example/auth/v1/token?grant_type=password", """{"email":"sam@everything.example","password":"everything-demo"}""")
        assertEquals(200, status)
        val token = Json.parseToJsonElement(session).jsonObject["access_token"]!!.jsonPrimitive.content
        val claims = Json.parseToJsonElement(String(java.util.Base64.getUrlDecoder().decode(token.split('.')[1]))).jsonObject
        assertEquals("sam@everything.example", claims["email"]!!.jsonPrimitive.content)

        val (rest, rows) = call(
            "https://auth-backend.example/rest/v1/contacts?select=name,company:companies!contacts_company_id_fkey(name)" +
                "&company_id=eq.0d000000-0000-4000-8000-000000000001&order=name.desc",
            null, "Authorization" to "Bearer $token", "Prefer" to "count=exact",
        )
        assertEquals(200, rest)
        val list = Json.parseToJsonElement(rows).jsonArray.map { it.jsonObject }
        assertEquals(listOf("Maya Chen", "Liam Ortiz"), list.map { it["name"]!!.jsonPrimitive.content })
        assertEquals("Northwind Trading", (list[0]["company"] as JsonObject)["name"]!!.jsonPrimitive.content)

        val (posted, item) = call("https://api.example/api/tasks", """{"title":"Follow up"}""", "Authorization" to "Bearer $token")
        assertEquals(200, posted)
        val id = Json.parseToJsonElement(item).jsonObject["id"]!!.jsonPrimitive.content
        val (got, read) = call("https://api.example/api/tasks/$id")
        assertEquals(200, got)
        assertEquals("Follow up", Json.parseToJsonElement(read).jsonObject["title"]!!.jsonPrimitive.content)
        assertTrue((servers.resources.store["api.example/api/tasks"] as JsonArray).size == 4)
    }
}
