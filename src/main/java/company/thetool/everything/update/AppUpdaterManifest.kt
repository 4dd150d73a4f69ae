package company.thetool.everything.update

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Fetch latest.json. Null on an unsuccessful response or any failure. */
internal suspend fun fetchManifest(): AppUpdater.Release? = withContext(Dispatchers.IO) {
    runCatching {
        val req = Request.Builder()
            .url("https://releases.example/android/latest.json")
            // Always ask for a fresh copy of the manifest.
            .header("Cache-Control", "no-cache")
            .build()
        AppUpdater.http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // A non-2xx response returns null without logging; onFailure only sees thrown
                // errors.
                null
            } else {
                // An empty or missing body makes JSONObject throw, which also ends as null.
                val j = JSONObject(resp.body?.string() ?: "")
                // versionCode, apk and sha256 are required and throw if absent; versionName and
                // size fall back to defaults.
                AppUpdater.Release(
                    versionCode = j.getLong("versionCode"),
                    versionName = j.optString("versionName"),
                    apkUrl = j.getString("apk"),            // absolute URL in the manifest
                    sha256 = j.getString("sha256").lowercase(),
                    size = j.optLong("size"),
                )
            }
        }
    }.onFailure {
        Log.w("AppUpdater", "manifest: ${it.message}")
    }.getOrNull()
}
