/*
 * Holds the settings screens' direct calls to the auth and storage services, plus small device
 * helpers. GoTrue and SettingsStorage each read the access token from Auth and build an OkHttp
 * request against their base with that bearer token. They run it on the IO dispatcher through the
 * shared Api.http client and turn a signed-out state or a non-2xx reply into an exception carrying
 * the status. The free functions hand links to other apps or the clipboard and report through
 * SettingsToaster. rememberResumeTick gives a composable a number to key reloads on.
 */
package company.thetool.everything.features.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The settings files' name for a JSON node. */
typealias SettingsJson = JsonNode

private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
private const val AUTH_BASE = "https://auth-backend.example/auth/v1"
private const val STORAGE_BASE = "https://auth-backend.example/storage/v1"

/** The signed-in user's own calls to the auth service (password, factors, sessions). */
object GoTrue {
    class Failure(val status: Int, message: String) : Exception(message)

    /**
     * Returns the parsed JSON reply, and throws Failure with status 401 when there is no token, 0
     * when the call itself fails, or the HTTP code otherwise.
     */
    suspend fun send(method: String, path: String, body: Map<String, Any?>? = null): SJ {
        val token = Auth.accessToken() ?: throw Failure(401, "Signed out")
        val requestBody = body?.let { AppJson.encodeAny(it).toString().toRequestBody(JSON_TYPE) }
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$AUTH_BASE$path")
                .header("apikey", "YOUR_SUPABASE_ANON_KEY")
                .header("Authorization", "Bearer $token")
                .method(method, requestBody ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(JSON_TYPE))
                .build()
            val (text, code) = try {
                Api.http.newCall(req).execute().use { it.body?.string().orEmpty() to it.code }
            } catch (e: Exception) {
                throw Failure(0, "Couldn't reach the sign-in service.")
            }
            // An empty reply parses as an empty object, so a bodiless success still returns a
            // node.
            val json = SJ.parse(text.ifEmpty { "{}" })
            if (code !in 200..299) {
                // The message is the first of msg, error_description and message that the reply
                // has; a 422 with none of them reads "Request failed (422)".
                throw Failure(code, json["msg"].text ?: json["error_description"].text ?: json["message"].text ?: "Request failed ($code)")
            }
            json
        }
    }
}

/** The workspace's file storage: uploads, removals and public URLs by bucket and path. */
object SettingsStorage {
    /**
     * [bucket] and [path] are joined into the URL as given, with no encoding.
     */
    fun publicUrl(bucket: String, path: String): String = "$STORAGE_BASE/object/public/$bucket/$path"

    suspend fun upload(bucket: String, path: String, bytes: ByteArray, contentType: String, upsert: Boolean = true) {
        val token = Auth.accessToken() ?: throw SettingsHTTP.Failure(401, "Signed out")
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$STORAGE_BASE/object/$bucket/$path")
                .header("apikey", "YOUR_SUPABASE_ANON_KEY")
                .header("Authorization", "Bearer $token")
                .header("x-upsert", upsert.toString())
                .post(bytes.toRequestBody(contentType.toMediaType()))
                .build()
            Api.http.newCall(req).execute().use {
                if (!it.isSuccessful) throw SettingsHTTP.Failure(it.code, "Upload failed (${it.code})")
            }
        }
    }

    suspend fun remove(bucket: String, paths: List<String>) {
        val token = Auth.accessToken() ?: throw SettingsHTTP.Failure(401, "Signed out")
        // All of [paths] go in one DELETE body under "prefixes"; an empty list still sends the
        // request.
        val body = AppJson.encodeAny(mapOf("prefixes" to paths)).toString().toRequestBody(JSON_TYPE)
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$STORAGE_BASE/object/$bucket")
                .header("apikey", "YOUR_SUPABASE_ANON_KEY")
                .header("Authorization", "Bearer $token")
                .delete(body)
                .build()
            Api.http.newCall(req).execute().use {
                if (!it.isSuccessful) throw SettingsHTTP.Failure(it.code, "Remove failed (${it.code})")
            }
        }
    }
}

/** Opens [url] in the browser; a missing browser is told by a toast. */
fun openInBrowser(context: Context, url: String) {
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the browser, and runCatching
        // turns a missing handler into the toast instead of a crash.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { SettingsToaster.error("No app can open this link") }
}

/** Offers [url] to the system share sheet under [title]; with no app to take it, a toast says so. */
fun shareLink(url: String, title: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, url)
    runCatching {
        // The app context is not an activity, so the chooser needs FLAG_ACTIVITY_NEW_TASK to
        // start.
        EverythingApp.context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { SettingsToaster.error("No app can share this link") }
}

/** Puts [text] on the clipboard and says so. */
fun copyToClipboard(context: Context, text: String, label: String = "Link") {
    // Without a clipboard service the function returns with no toast.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    SettingsToaster.success("$label copied")
}

/** A counter that goes up each time the screen resumes, so a screen can reload what changed elsewhere. */
@Composable
fun rememberResumeTick(): Int {
    var tick by remember { mutableIntStateOf(0) }
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner: a new owner swaps the observer and resets first, while the tick count
    // carries on.
    DisposableEffect(owner) {
        var first = true
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Adding the observer replays ON_RESUME when the screen is already resumed, so the
                // first one is skipped; the tick stays 0 on first show and becomes 1 on the next
                // return.
                if (first) first = false else tick++
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    return tick
}
