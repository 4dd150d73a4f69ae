/*
 * Runs one update pass in a fixed order: check the build flag, read the newest release, compare
 * its version code with the running build, fetch its apk, then stream that apk into a
 * PackageInstaller session and commit it. The commit's result goes as a broadcast to
 * InstallResultReceiver with the release's version name attached. notifyConfirm and clearNotice
 * share one notification id, so clearNotice removes the notice that notifyConfirm posted.
 */
package company.thetool.everything.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import company.thetool.everything.BuildConfig
import okhttp3.OkHttpClient
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Self-update for direct installs: reads the release manifest, downloads a newer apk (sha256
 * checked) and hands it to the PackageInstaller. When Android asks the user to confirm, a
 * notification carries the confirm screen ([InstallResultReceiver]).
 */
object AppUpdater {
    private const val CHANNEL = "updates"
    /**
     * Serves as both the notification id and the tap intent's request code, so each new notice
     * replaces the previous one.
     */
    private const val NOTICE_ID = 4201

    /** One entry of the release manifest. */
    data class Release(
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        val sha256: String,
        val size: Long,
    )

    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()

    /**
     * mkdirs runs on every call; it does nothing when the folder already exists.
     */
    fun updatesDir(context: Context): File = File(context.cacheDir, "updates").apply { mkdirs() }

    /** Lowercase hex SHA-256 of [file]. */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two hex digits (a byte of -1 gives "ff", 10 gives "0a"), so the
        // 32-byte digest reads as 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** One update pass. True when done (nothing newer, or handed to the installer); false to retry. */
    suspend fun run(context: Context): Boolean {
        if (!BuildConfig.SELF_UPDATE) return true
        val release = fetchManifest() ?: return false
        // An equal version code counts as done: manifest 42 against build 42 returns true, with no
        // download.
        if (release.versionCode <= BuildConfig.VERSION_CODE) return true
        val apk = downloadRelease(context, release) ?: return false
        install(context, apk, release)
        // True means the session was committed, not that the install finished; the outcome arrives
        // later at InstallResultReceiver.
        return true
    }

    private fun install(context: Context, apk: File, release: Release) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
            // Asks for an install without a prompt on API 31 and up; Android may still require the
            // user to confirm.
            if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to the session before commit reads them.
                session.fsync(out)
            }
            val result = Intent(context, InstallResultReceiver::class.java)
                .putExtra(InstallResultReceiver.EXTRA_VERSION, release.versionName)
            // The installer adds status extras to this intent when it fires, so on API 31 and up
            // it must be declared mutable.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            // The session id is the request code, so each session gets its own PendingIntent
            // rather than overwriting an earlier one's extras.
            session.commit(PendingIntent.getBroadcast(context, id, result, flags).intentSender)
        }
    }

    /** Shows "Update ready": tapping opens the installer's confirm screen. */
    fun notifyConfirm(context: Context, confirm: Intent, version: String?) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists does not add a second one, so this can run on
        // every notice.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT))
        // Starting an activity from a non-activity context needs a new task.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val tap = PendingIntent.getActivity(
            context, NOTICE_ID, confirm, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notice = android.app.Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Update ready")
            .setContentText(if (version.isNullOrEmpty()) "Tap to install the new version." else "Tap to install version $version.")
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        nm.notify(NOTICE_ID, notice)
    }

    fun clearNotice(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTICE_ID)
    }
}
