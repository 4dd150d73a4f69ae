/*
 * Keeps the app's single signed-in session. Each sign-in path (password, sign-up, emailed code or
 * OAuth redirect) turns a server reply or redirect fragment into a Session through sessionFrom or
 * claims. save then writes that session to secure storage and publishes it on the state flow, and
 * load restores it at startup. Callers that need a token go through accessToken, which refreshes
 * under a mutex when the token is near expiry and clears the session if the server rejects the
 * refresh. Every REST call goes through post, which runs on the IO dispatcher and turns a non-2xx
 * reply into an AuthError carrying the HTTP status.
 */
package company.thetool.everything.auth

import android.net.Uri
import android.util.Base64
import company.thetool.everything.EverythingApp
import company.thetool.everything.jsonOf
import company.thetool.everything.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Supabase GoTrue via raw REST. The session is persisted in secure storage and exposed as [session]. */
object Auth {

    /**
     * A snapshot of one login. expiresAt is an absolute epoch second fixed once, so validity
     * checks compare it with now(). userId is required, and every builder returns null rather than
     * create a session without it.
     */
    data class Session(
        val accessToken: String,
        val refreshToken: String,
        val expiresAt: Long,        // epoch seconds
        val userId: String,
        val email: String?,
    )

    /**
     * status holds the HTTP code when post throws and stays 0 for errors raised locally by the
     * sign-in paths. accessToken uses it to tell a rejected refresh (4xx) from other failures.
     */
    class AuthError(message: String, val status: Int = 0) : Exception(message)
    /**
     * Thrown by signUp when the server accepts the account but returns no tokens, so the caller
     * can show the confirmation message instead of an error.
     */
    class SignUpPending : Exception("Check your email to confirm your account, then sign in.")

    private const val KEY = "supabase.session"

    /**
     * One shared client, whose callTimeout limits a whole call, from connecting to reading the
     * body, to 30 seconds.
     */
    internal val http = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
    internal val jsonType = "application/json".toMediaType()
    private val refreshLock = Mutex()

    /**
     * Filled from secure storage when the object is first touched, so a stored session is visible
     * before any network call.
     */
    private val _session = MutableStateFlow(load())
    val session: StateFlow<Session?> = _session

    val isAuthenticated get() = _session.value != null
    val userId get() = _session.value?.userId

    // ---- Email & password ----

    suspend fun signIn(email: String, password: String) {
        val json = post(
            "/auth/v1/token?grant_type=password",
            jsonOf("email" to email.trim(), "password" to password),
        )
        save(sessionFrom(json) ?: throw AuthError("Incorrect email or password"))
    }

    suspend fun signUp(email: String, password: String) {
        val json = post(
            "/auth/v1/signup",
            jsonOf(
                "email" to email.trim(),
                "password" to password,
                "data" to mapOf("full_name" to ""),
            ),
        )
        val session = sessionFrom(json)
        if (session == null) {
            // No session at signup. An empty `identities` list marks an email that already has an account;
            // otherwise the account is waiting for email confirmation.
            val identities = (json.optJSONObject("user") ?: json).optJSONArray("identities")
            if (identities != null && identities.length() == 0) {
                throw AuthError("Incorrect email or password")
            }
            throw SignUpPending()
        }
        save(session)
    }

    /** Passwordless email-code sign-in ("Email me a code"). Verifies the code the user typed and
     *  establishes the session. */
    suspend fun signInWithCode(email: String, code: String) {
        val json = post(
            "/auth/v1/verify",
            jsonOf("type" to "magiclink", "email" to email.trim(), "token" to code.trim()),
        )
        save(sessionFrom(json) ?: throw AuthError("That code didn't work"))
    }

    // ---- OAuth — redirect fragment ----

    /** The provider's authorize URL. */
    fun oauthUrl(provider: String): Uri = Uri.parse("https://auth-backend.example/auth/v1/authorize").buildUpon()
        .appendQueryParameter("provider", provider)
        .appendQueryParameter("redirect_to", "com.thetool.everything://login-callback")
        .apply { if (provider == "azure") appendQueryParameter("scopes", "email") }
        .build()

    /** Reads the session from the redirect fragment
     *  `#access_token=…&refresh_token=…&expires_in=…`. Returns false when it isn't there. */
    fun handleCallback(uri: Uri): Boolean {
        val fragment = uri.fragment ?: return false
        // Splits on '&' and cuts each pair at its first '='. Pairs with no '=' or an empty key are
        // dropped, and only values are percent-decoded: 'a=1&b&c=x%3Dy' gives {a=1, c=x=y}.
        val p = fragment.split("&").mapNotNull {
            val i = it.indexOf('=')
            if (i > 0) it.substring(0, i) to Uri.decode(it.substring(i + 1)) else null
        }.toMap()
        val access = p["access_token"] ?: return false
        val refresh = p["refresh_token"] ?: return false
        // A missing or non-numeric expires_in falls back to one hour, which becomes absolute by
        // adding now().
        val expiresIn = p["expires_in"]?.toLongOrNull() ?: 3600
        // The fragment carries no user object, so the id and email come from the token payload. A
        // token that won't decode, or has no sub claim, fails the callback.
        val claims = claims(access) ?: return false
        save(Session(access, refresh, now() + expiresIn, str(claims, "sub") ?: return false, str(claims, "email")))
        return true
    }

    // ---- Session lifecycle ----

    /** A token good for at least [validFor] more seconds, refreshing first if needed. Null when signed out
     *  or when the refresh fails. Refreshes are serialised so a burst of callers fires a single refresh. */
    suspend fun accessToken(validFor: Long = 60): String? {
        val current = _session.value
        // This fast path takes no lock. With validFor 60 and 90 seconds left, the stored token is
        // returned; with 30 seconds left, the call falls through to a refresh.
        if (current != null && current.expiresAt - now() > validFor) return current.accessToken
        return refreshLock.withLock {
            // Re-read inside the lock, because another caller may have signed out or already
            // refreshed while this one waited.
            val s = _session.value ?: return@withLock null
            if (s.expiresAt - now() > validFor) return@withLock s.accessToken   // they raced us
            try {
                val json = post("/auth/v1/token?grant_type=refresh_token", jsonOf("refresh_token" to s.refreshToken))
                val fresh = sessionFrom(json)
                // A success reply that lacks usable tokens is handled like a rejected refresh and
                // signs out.
                if (fresh == null) { signOutLocally(); null } else { save(fresh); fresh.accessToken }
            } catch (e: AuthError) {
                if (e.status in 400..499) signOutLocally()   // rejected refresh token — start over
                null
            } catch (_: Exception) {
                null                                          // other failures keep the stored session
            }
        }
    }

    suspend fun signOut() {
        // Server logout is best effort: runCatching swallows network and HTTP failures, and the
        // local session is cleared afterwards either way.
        _session.value?.accessToken?.let { token ->
            runCatching {
                withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("https://auth-backend.example/auth/v1/logout")
                        .header("apikey", "YOUR_SUPABASE_ANON_KEY")
                        .header("Authorization", "Bearer $token")
                        .post("{}".toRequestBody(jsonType))
                        .build()
                    http.newCall(request).execute().close()
                }
            }
        }
        signOutLocally()
    }

    private fun signOutLocally() {
        // The stored entry is removed before the flow is emptied; apply writes asynchronously.
        EverythingApp.secure.edit().remove(KEY).apply()
        _session.value = null
    }

    // ---- Plumbing ----

    private suspend fun post(path: String, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("https://auth-backend.example$path")
                .header("apikey", "YOUR_SUPABASE_ANON_KEY")
                .post(body.toString().toRequestBody(jsonType))
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // An empty or non-JSON body becomes an empty object. Errors then get the fallback
                // message, and callers on success see missing fields as null.
                val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                if (!response.isSuccessful) {
                    // error_description is preferred over msg, and the HTTP code is kept for the
                    // 4xx check in accessToken.
                    throw AuthError(
                        str(json, "error_description") ?: str(json, "msg") ?: "Request failed",
                        response.code,
                    )
                }
                json
            }
        }

    private fun sessionFrom(json: JSONObject): Session? {
        val access = str(json, "access_token") ?: return null
        val refresh = str(json, "refresh_token") ?: return null
        val user = json.optJSONObject("user")
        // Prefers the server's absolute expires_at. If that is absent or not positive, it uses now
        // plus expires_in (default 3600), so expires_in 3600 at now 1000 gives 4600.
        val expiresAt = json.optLong("expires_at", 0).takeIf { it > 0 } ?: (now() + json.optLong("expires_in", 3600))
        val claims = claims(access)
        // For id and email, the user object wins over the token claims. A reply with neither a
        // user id nor a sub claim yields no session.
        return Session(
            access, refresh, expiresAt,
            userId = str(user, "id") ?: str(claims, "sub") ?: return null,
            email = str(user, "email") ?: str(claims, "email"),
        )
    }

    /** Decodes (does not verify) the JWT payload. */
    private fun claims(jwt: String): JSONObject? = runCatching {
        // Takes the middle segment; a token with fewer than two dots throws, and runCatching turns
        // that into null. The flags decode base64url without padding or line breaks.
        val payload = jwt.split(".")[1]
        JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
    }.getOrNull()

    private fun save(s: Session) {
        // Written with the same keys that load reads back; email may be null. The flow is updated
        // only after the write is queued.
        EverythingApp.secure.edit().putString(KEY, jsonOf(
            "access_token" to s.accessToken, "refresh_token" to s.refreshToken,
            "expires_at" to s.expiresAt, "user_id" to s.userId, "email" to s.email,
        ).toString()).apply()
        _session.value = s
    }

    private fun load(): Session? {
        val raw = EverythingApp.secure.getString(KEY, null) ?: return null
        val j = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        return Session(
            str(j, "access_token") ?: return null, str(j, "refresh_token") ?: return null,
            j.optLong("expires_at"), str(j, "user_id") ?: return null, str(j, "email"),
        )
    }

    /**
     * Epoch seconds, the same unit as expiresAt.
     */
    private fun now() = System.currentTimeMillis() / 1000
}
