/*
 * Reads a version label and an install status from each installer broadcast and routes it by
 * status to AppUpdater; outcomes surface only through AppUpdater's notice calls or the log.
 */
package company.thetool.everything.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/** Handles PackageInstaller session results. PENDING_USER_ACTION carries the
 *  confirm intent inside the same result; success clears the notice;
 *  anything else is logged. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val version = intent.getStringExtra(EXTRA_VERSION)
        // A broadcast with no status extra defaults to STATUS_FAILURE, so it falls through to the
        // logged branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = if (Build.VERSION.SDK_INT >= 33)
                    // API 33+ uses the typed overload; older releases need the deprecated untyped
                    // one.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // With no embedded intent, nothing is shown.
                confirm?.let { AppUpdater.notifyConfirm(context, it, version) }
            }
            PackageInstaller.STATUS_SUCCESS -> AppUpdater.clearNotice(context)
            else -> Log.w("AppUpdater", "install $version failed ($status): " +
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
        }
    }

    companion object {
        /**
         * Extra key read as the version label; when absent, the log prints null.
         */
        const val EXTRA_VERSION = "version"
    }
}
