package company.thetool.everything.features.calls

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps a call alive and shows the ongoing-call
 * notification. A failed typed foreground start falls back to an untyped
 * one, and the service never dies on a foreground-start failure.
 */
class CallService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // From API 30 the service declares both microphone and phone-call use. Before that it
        // declares no type (0).
        val type = if (Build.VERSION.SDK_INT >= 30) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        } else {
            0
        }
        runCatching {
            // After startForegroundService, the service must call startForeground promptly or the
            // system stops the app. That is why an untyped retry follows any failure here.
            ServiceCompat.startForeground(this, CallNotifications.ID_ONGOING, CallNotifications.ongoing(this), type)
        }
            .onFailure {
                // Fall back to an untyped foreground notice.
                runCatching {
                    ServiceCompat.startForeground(this, CallNotifications.ID_ONGOING, CallNotifications.ongoing(this), 0)
                }
            }
        // If the process is killed, the service is not recreated, because the call itself is gone.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private fun intent(context: Context) = Intent(context, CallService::class.java)

        /** Starts the foreground service; failures are ignored. */
        fun start(context: Context) {
            runCatching { ContextCompat.startForegroundService(context, intent(context)) }
        }

        /** Refresh the ongoing notification in place; failures are ignored. */
        fun update(context: Context) {
            // Posting under ID_ONGOING replaces the foreground notice in place instead of adding a
            // second one.
            runCatching {
                NotificationManagerCompat.from(context)
                    .notify(CallNotifications.ID_ONGOING, CallNotifications.ongoing(context))
            }
        }

        /** Stops the service. */
        fun stop(context: Context) {
            // The ongoing notification is tied to the service and goes away when it stops.
            context.stopService(intent(context))
        }
    }
}
