package company.thetool.everything.features.settings

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

/** Asks for the system's notification permission when the app doesn't hold it yet. */
object NotificationPermission {
    fun ensure(activity: Activity) {
        if (Build.VERSION.SDK_INT < 33) return
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }
}
