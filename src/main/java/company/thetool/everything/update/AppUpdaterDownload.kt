package company.thetool.everything.update

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Download + sha256-verify an apk into the updates dir. Null (after
 *  deleting the partial) on any failure. */
internal suspend fun downloadRelease(context: Context, release: AppUpdater.Release): File? = withContext(Dispatchers.IO) {
    val dir = AppUpdater.updatesDir(context)
    val out = File(dir, "everything-${release.versionCode}.apk")
    // A copy already on disk whose hash matches the manifest is returned without downloading
    // again.
    if (out.exists() && AppUpdater.sha256(out) == release.sha256) return@withContext out
    // Clear everything else out of the updates dir before downloading.
    dir.listFiles()?.forEach { it.delete() }
    val part = File(dir, out.name + ".part")
    runCatching {
        AppUpdater.http.newCall(Request.Builder().url(release.apkUrl).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            // A null body throws here, and runCatching turns that into a null result like any
            // other failure.
            resp.body!!.byteStream().use { input -> part.outputStream().use { input.copyTo(it) } }
        }
        // The plain string compare only matches if sha256() gives lowercase hex, as the manifest
        // hash is lowercased.
        if (AppUpdater.sha256(part) != release.sha256) throw IllegalStateException("checksum mismatch")
        part.renameTo(out)
        out
    }.onFailure {
        Log.w("AppUpdater", "download ${release.versionName}: ${it.message}")
        part.delete()
    }.getOrNull()
}
