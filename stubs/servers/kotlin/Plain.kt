// Plain stand-ins (not the real services): Supabase auth (/auth/v1), storage (/storage/v1), and a JSON
// resource store by path for the product's API, the update host and third-party sites. What they cannot do
// (send mail, place a call, run an agent, charge a card) they record in [Resources.log] and answer plainly;
// anything about payment answers unpaid.
package company.thetool.everything.standins

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.URI
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal fun body(request: RecordedRequest): JsonObject = body(request.body.clone().readUtf8())

internal fun body(text: String): JsonObject =
    runCatching { Json.parseToJsonElement(text).jsonObject }.getOrDefault(JsonObject(emptyMap()))

internal fun JsonObject.str(key: String) = Tables.text(this[key])

private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })

/** Sign-up, password sign-in, email codes, refresh, logout and the OAuth redirect, with JWT-shaped tokens. */
class AuthStandIn(private val tables: Tables, seed: JsonObject) {
    class User(val id: String, val email: String, var password: String?, var fullName: String, var confirmed: Boolean) {
        /** When they last signed in (a password, a code or the provider's redirect; a refresh is none), as the product's team list answers it. */
        var lastSignInAt: String? = null
        fun signedIn() = apply { lastSignInAt = Instant.now().toString() }
    }

    val users = ConcurrentHashMap<String, User>()
    /** The last code "sent" to each email (also printed). */
    val codes = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "HmacSHA256")

    init {
        (seed["users"] as? JsonArray)?.forEach {
            val u = it.jsonObject
            users[u.str("email")!!.lowercase()] =
                User(u.str("id")!!, u.str("email")!!, u.str("password"), u.str("full_name").orEmpty(), true)
        }
    }

    fun handle(request: RecordedRequest, path: String): MockResponse {
        val url = request.requestUrl!!
        val b = body(request)
        val email = b.str("email")?.trim()?.lowercase()
        return when ("${request.method} $path") {
            "POST /token" -> when (url.queryParameter("grant_type")) {
                "password" -> {
                    val user = users[email]
                    when {
                        user == null || user.password == null || user.password != b.str("password") -> fail(400, "Invalid login credentials")
                        !user.confirmed -> fail(400, "Email not confirmed")
                        else -> session(user.signedIn())
                    }
                }
                "refresh_token" -> {
                    val id = refreshTokens.remove(b.str("refresh_token").orEmpty())
                    users.values.firstOrNull { it.id == id }?.let { session(it) } ?: fail(400, "Invalid Refresh Token: Refresh Token Not Found")
                }
                else -> fail(400, "unsupported grant_type")
            }
            "POST /signup" -> {
                if (email.isNullOrEmpty()) return fail(422, "To signup, please provide your email")
                if (b.str("password").isNullOrEmpty()) return fail(422, "Signup requires a valid password")
                val existing = users[email]
                if (existing != null) {
                    // As the real service does: a user object with no identities, and no session.
                    json(200, buildJsonObject { put("id", UUID.randomUUID().toString()); put("email", email); put("identities", JsonArray(emptyList())) }.toString())
                } else {
                    val meta = b["data"] as? JsonObject
                    val user = User(UUID.randomUUID().toString(), email, b.str("password"), meta?.str("full_name").orEmpty(), false)
                    users[email] = user
                    // As the server's new-user setup does: a workspace of their own, with the user as its owner and their
                    // own spaces row (the default Main space).
                    val workspace = synchronized(tables) {
                        tables.insert("workspaces", mapOf("name" to JsonPrimitive("${user.fullName.ifEmpty { email }}'s workspace"))).str("id")!!
                            .also { ws ->
                                val ids = mapOf("user_id" to JsonPrimitive(user.id), "workspace_id" to JsonPrimitive(ws))
                                tables.insert("workspace_members", ids + ("role" to JsonPrimitive("owner")))
                                tables.insert("user_spaces", ids + mapOf("active_space_id" to JsonPrimitive("main"), "spaces" to Json.parseToJsonElement(
                                    """[{"id":"main","name":"Main","icon":"home","order":[],"hidden":[],"tabs":[],"apps":[]}]""")))
                            }
                    }
                    tables.rows("profiles") += buildJsonObject {
                        put("id", user.id); put("email", email); put("full_name", user.fullName); put("workspace_id", workspace)
                        put("created_at", Instant.now().toString())
                    }
                    sendCode(email, "confirm your account")
                    json(200, userJson(user).toString())
                }
            }
            "POST /otp", "POST /magiclink", "POST /recover" -> {
                if (email == null) return fail(422, "An email address is required")
                if (users[email] == null && (b["create_user"] as? JsonPrimitive)?.content != "false" && path != "/recover") {
                    users[email] = User(UUID.randomUUID().toString(), email, null, "", false)
                }
                if (users[email] != null) sendCode(email, "sign in")
                json(200, "{}")
            }
            "POST /verify" -> {
                val user = users[email]
                if (user == null || codes[email] == null || codes[email] != b.str("token")?.trim()) {
                    fail(403, "Token has expired or is invalid")
                } else {
                    codes.remove(email); user.confirmed = true; session(user.signedIn())
                }
            }
            "GET /authorize" -> {
                // The provider's consent is not rebuilt: the redirect signs in the first seeded user.
                val user = users.values.firstOrNull { it.confirmed } ?: return fail(400, "No user")
                val s = sessionJson(user.signedIn())
                val fragment = listOf("access_token", "refresh_token", "expires_in", "expires_at", "token_type")
                    .joinToString("&") { "$it=" + URLEncoder.encode(s.str(it), "UTF-8") }
                MockResponse().setResponseCode(302).setHeader("Location", "${url.queryParameter("redirect_to")}#$fragment")
            }
            "POST /logout" -> {
                val id = userId(request) ?: return fail(401, "Invalid JWT")
                refreshTokens.values.removeAll { it == id }
                MockResponse().setResponseCode(204)
            }
            "GET /user", "PUT /user" -> {
                val id = userId(request) ?: return fail(401, "Invalid JWT")
                val user = users.values.first { it.id == id }
                b.str("password")?.let { user.password = it }
                (b["data"] as? JsonObject)?.str("full_name")?.let { user.fullName = it }
                json(200, userJson(user).toString())
            }
            else -> fail(404, "Not found")
        }
    }

    private fun sendCode(email: String, why: String) {
        val code = (SecureRandom().nextInt(900000) + 100000).toString()
        codes[email] = code
        println("stand-in auth: the email to $email would say: your code to $why is $code")
    }

    private fun fail(code: Int, message: String) =
        json(code, buildJsonObject { put("error", if (code == 400) "invalid_grant" else "error"); put("error_description", message); put("msg", message) }.toString())

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("aud", "authenticated"); put("role", "authenticated"); put("email", u.email)
        put("email_confirmed_at", if (u.confirmed) JsonPrimitive(Instant.now().toString()) else JsonNull)
        put("user_metadata", buildJsonObject { put("full_name", u.fullName) })
        put("identities", buildJsonArray { add(buildJsonObject { put("id", u.id); put("provider", "email") }) })
    }

    private fun sessionJson(u: User): JsonObject {
        val now = Instant.now().epochSecond
        fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        val body = b64("""{"alg":"HS256","typ":"JWT"}""") + "." + b64(buildJsonObject {
            put("sub", u.id); put("email", u.email); put("role", "authenticated"); put("aud", "authenticated")
            put("iat", now); put("exp", now + 3600)
        }.toString())
        val jwt = body + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(body.toByteArray()))
        val refresh = token().also { refreshTokens[it] = u.id }
        return buildJsonObject {
            put("access_token", jwt); put("token_type", "bearer"); put("expires_in", 3600); put("expires_at", now + 3600)
            put("refresh_token", refresh); put("user", userJson(u))
        }
    }

    private fun session(u: User) = json(200, sessionJson(u).toString())

    /** The signed-in user's id from a Bearer token this stand-in signed, or with no Bearer header from the access token
     *  of the web session cookie (`sb-<project>-auth-token=base64-<session JSON>`), else null. */
    fun userId(request: RecordedRequest): String? {
        val jwt = (request.getHeader("Authorization")?.removePrefix("Bearer ") ?: cookieToken(request))?.split('.') ?: return null
        if (jwt.size != 3) return null
        val sig = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal("${jwt[0]}.${jwt[1]}".toByteArray()))
        if (sig != jwt[2]) return null
        return Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(jwt[1]))).jsonObject.str("sub")
    }

    private fun cookieToken(request: RecordedRequest): String? = runCatching {
        val cookie = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
            .first { it.startsWith("sb-") && it.contains("-auth-token=base64-") }.substringAfter("=base64-")
        Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(cookie))).jsonObject.str("access_token")
    }.getOrNull()
}

/** Objects by bucket and path: upload, download, list, remove and signed URLs (`/object/...` under /storage/v1). */
class Storage {
    class Object(val bytes: ByteArray, val contentType: String)

    val objects = ConcurrentHashMap<String, Object>()
    private val signed = ConcurrentHashMap<String, String>()

    /** The seed's objects: each "bucket/path" names a small file under the stand-ins' resources (standins/files). */
    fun load(seed: JsonObject?) = seed?.forEach { (key, file) ->
        val name = "standins/files/${Tables.text(file)}"
        val bytes = Storage::class.java.classLoader.getResource(name)?.readBytes() ?: error("stand-in: resource $name missing")
        objects[key] = Object(bytes, java.net.URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream")
    }

    fun handle(request: RecordedRequest, path: String): MockResponse {
        val url = request.requestUrl!!
        val parts = path.removePrefix("/object/").split('/').map { java.net.URLDecoder.decode(it, "UTF-8") }
        val method = request.method!!
        fun serve(key: String?) = key?.let { objects[it] }?.let {
            MockResponse().setHeader("Content-Type", it.contentType).setBody(Buffer().write(it.bytes))
        } ?: json(404, """{"statusCode":"404","error":"not_found","message":"Object not found"}""")
        return when {
            parts[0] == "sign" && method == "POST" -> {
                val b = body(request)
                val paths = (b["paths"] as? JsonArray)?.map { Tables.text(it)!! }
                if (paths != null) json(200, JsonArray(paths.map { p ->
                    buildJsonObject { put("path", p); put("signedURL", sign("${parts[1]}/$p", false)); put("error", JsonNull) }
                }).toString())
                else json(200, buildJsonObject { put("signedURL", sign(parts.drop(1).joinToString("/"), false)) }.toString())
            }
            parts[0] == "sign" -> serve(signed[url.queryParameter("token")].takeIf { it == parts.drop(1).joinToString("/") })
            parts[0] == "upload" && method == "POST" -> {
                val key = parts.drop(2).joinToString("/")
                val u = sign(key, true)
                json(200, buildJsonObject { put("url", u); put("token", u.substringAfter("token=")) }.toString())
            }
            parts[0] == "upload" -> {
                val key = parts.drop(2).joinToString("/")
                if (signed[url.queryParameter("token")] != key) return json(400, """{"message":"Invalid signature"}""")
                put(key, request)
            }
            parts[0] == "list" -> {
                val prefix = parts[1] + "/" + body(request).str("prefix").orEmpty().trim('/')
                json(200, JsonArray(objects.filterKeys { it.startsWith(prefix) }.map { (k, o) ->
                    buildJsonObject {
                        put("name", k.removePrefix(prefix).trimStart('/')); put("id", UUID.nameUUIDFromBytes(k.toByteArray()).toString())
                        put("metadata", buildJsonObject { put("size", o.bytes.size); put("mimetype", o.contentType) })
                    }
                }).toString())
            }
            parts[0] == "public" || parts[0] == "authenticated" -> serve(parts.drop(1).joinToString("/"))
            method == "DELETE" && parts.size == 1 -> {
                val removed = (body(request)["prefixes"] as? JsonArray).orEmpty().mapNotNull { p ->
                    val key = "${parts[0]}/${Tables.text(p)}"
                    objects.remove(key)?.let { buildJsonObject { put("name", Tables.text(p)); put("bucket_id", parts[0]) } }
                }
                json(200, JsonArray(removed).toString())
            }
            method == "DELETE" -> { objects.remove(parts.joinToString("/")); json(200, "{}") }
            method == "POST" || method == "PUT" -> put(parts.joinToString("/"), request)
            else -> serve(parts.joinToString("/"))
        }
    }

    private fun sign(key: String, upload: Boolean): String {
        val t = token().also { signed[it] = key }
        val encoded = key.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        return "/object/${if (upload) "upload/sign" else "sign"}/$encoded?token=$t"
    }

    /** A signed upload URL for [key] ("bucket/path"), as the product API's upload-init hands out. */
    fun uploadUrl(key: String): String = "https://auth-backend.example/storage/v1" + sign(key, true)

    /** A signed download URL for [key] ("bucket/path"), as a signing page hands out its document's file. */
    fun downloadUrl(key: String): String = "https://auth-backend.example/storage/v1" + sign(key, false)

    private fun put(key: String, request: RecordedRequest): MockResponse {
        objects[key] = Object(request.body.readByteArray(), request.getHeader("Content-Type") ?: "application/octet-stream")
        return json(200, buildJsonObject { put("Key", key); put("Id", UUID.nameUUIDFromBytes(key.toByteArray()).toString()) }.toString())
    }
}

/**
 * A JSON resource store by host and path. GET reads what is stored at the path (a list filtered by the query's
 * fields, or an object), or an item of the list one level up by id; POST adds an item with an id to the list at
 * the path and returns it; PATCH/PUT update (a product path with nothing stored takes what is sent); DELETE removes. The dispatcher records every write in [log].
 */
class Resources(seed: JsonObject?) {
    /** Keyed by "host/path" without the scheme: "api.example/api/tasks"; the product hosts are one API, kept under api.example. */
    val store = ConcurrentHashMap<String, JsonElement>()
    val log = CopyOnWriteArrayList<String>()

    init {
        seed?.forEach { (url, value) -> URI(url).let { store[key(it.host, it.rawPath)] = value } }
    }

    /** The store's key for [path] on [host]. */
    fun key(host: String, path: String): String = (if (host in StandIns.productHosts) "api.example" else host) + path

    /** [text] is the request's body, read once by the dispatcher. */
    fun handle(request: RecordedRequest, host: String, path: String, text: String): MockResponse {
        val url = request.requestUrl!!
        val method = request.method!!
        val key = key(host, path.trimEnd('/'))
        val parentKey = key.substringBeforeLast('/')
        val id = key.substringAfterLast('/')
        val product = host in StandIns.productHosts
        val isJson = request.getHeader("Content-Type").orEmpty().contains("json")

        if (product && Regex("/(billing|stripe|checkout|subscriptions?|payment-link|mercury)(/|$)").containsMatchIn(path)) {
            // No payment is taken or reported here: everything answers unpaid.
            return if (method == "GET") json(200, """{"subscribed":false,"status":"inactive","plan":null,"hasCustomer":false,"paidSeats":0,"connected":false,"invoices":[]}""")
            else json(402, """{"error":"Payments are not available on this stand-in."}""")
        }

        val parent = store[parentKey] as? JsonArray
        val index = parent?.indexOfFirst { (it as? JsonObject)?.str("id") == id } ?: -1
        // A path with nothing stored reads as {}, but an item that isn't there (a last segment that is an id or token,
        // with a digit: the API's own names have none) answers 404.
        val readsEmpty = product && parent == null && id.none { it.isDigit() }
        return when (method) {
            "GET", "HEAD" -> when (val value = store[key]) {
                is JsonArray -> {
                    val fields = url.queryParameterNames - setOf("limit", "page", "offset", "q", "tz", "cursor")
                    val kept = value.filter { item ->
                        fields.all { f -> (item as? JsonObject)?.get(f)?.let { Tables.text(it) == url.queryParameter(f) } ?: true }
                    }
                    json(200, JsonArray(url.queryParameter("limit")?.toIntOrNull()?.let { kept.take(it) } ?: kept).toString())
                }
                is JsonPrimitive -> MockResponse().setHeader("Content-Type", if (value.content.trimStart().startsWith("<")) "text/html" else "text/plain").setBody(value.content)
                null -> when {
                    index >= 0 -> json(200, parent!![index].toString())
                    readsEmpty -> json(200, "{}")
                    else -> json(404, """{"error":"Not found"}""")
                }
                // A test makes a path fail with an object carrying `_status` (e.g. {"_status":500,"error":"..."}).
                else -> json(Tables.text((value as? JsonObject)?.get("_status"))?.toIntOrNull() ?: 200, value.toString())
            }
            "POST" -> {
                val fields = if (isJson) runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() else null
                val item = JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "created_at" to JsonPrimitive(Instant.now().toString())) +
                    (fields ?: mapOf("content_type" to JsonPrimitive(request.getHeader("Content-Type")), "size" to JsonPrimitive(request.bodySize))))
                when (val at = store[key]) {
                    is JsonObject -> store[key] = JsonObject(at + item)
                    else -> store[key] = JsonArray((at as? JsonArray).orEmpty() + item)
                }
                json(200, item.toString())
            }
            "PATCH", "PUT" -> {
                val fields = runCatching { Json.parseToJsonElement(text) }.getOrNull() ?: JsonObject(emptyMap())
                val value = store[key]
                when {
                    value is JsonObject && fields is JsonObject -> store[key] = JsonObject(if (method == "PUT") fields else value + fields)
                    // Nothing stored reads as {} (above), so a change to it keeps what is sent.
                    value == null && readsEmpty && fields is JsonObject -> store[key] = fields
                    index >= 0 && fields is JsonObject -> {
                        val updated = JsonObject(parent!![index].jsonObject + fields)
                        store[parentKey] = JsonArray(parent.toMutableList().also { it[index] = updated })
                        return json(200, updated.toString())
                    }
                    method == "PUT" -> store[key] = fields
                    // An item of the list at the path, named by the query's id (`PATCH /api/x?id=1`).
                    value is JsonArray && fields is JsonObject && url.queryParameter("id") != null -> {
                        val at = value.indexOfFirst { (it as? JsonObject)?.str("id") == url.queryParameter("id") }
                        if (at < 0) return json(404, """{"error":"Not found"}""")
                        val updated = JsonObject(value[at].jsonObject + fields)
                        store[key] = JsonArray(value.toMutableList().also { it[at] = updated })
                        return json(200, updated.toString())
                    }
                    else -> return json(404, """{"error":"Not found"}""")
                }
                json(200, store[key].toString())
            }
            "DELETE" -> {
                if (index >= 0) store[parentKey] = JsonArray(parent!!.filterIndexed { i, _ -> i != index }) else store.remove(key)
                json(200, """{"ok":true}""")
            }
            else -> json(405, """{"error":"Method not allowed"}""")
        }
    }
}
