/*
 * Runs a foreground service whose life follows LinkedInPhone.isConnected. sync starts or stops it
 * from outside, and onStartCommand checks the connection again. If connected, the service goes to
 * the foreground and starts LinkedInTunnelClient on its own IO scope; if not, it stops itself.
 * onDestroy stops the client and cancels that scope. Returning START_STICKY asks the system to
 * restart the service after a kill, and the check then runs again.
 */
package company.thetool.everything.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import company.thetool.everything.R
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInTunnelClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Keeps [LinkedInTunnelClient] running while this phone holds a LinkedIn session, as a
 * foreground service so queued LinkedIn work goes out with the app closed.
 */
class TunnelService : Service() {

    /**
     * Owned by the service and cancelled in onDestroy, so work started in it ends with the
     * service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The service cannot be bound; it is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Checked again on every start, since the connection may have dropped between sync and
        // delivery. START_NOT_STICKY keeps the system from restarting a service that has nothing
        // to do.
        if (!LinkedInPhone.isConnected()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Android requires a service started through startForegroundService to call
        // startForeground soon after, so this happens before the client starts.
        startForeground(NOTIFICATION_ID, notification())
        LinkedInTunnelClient.start(scope)
        return START_STICKY
    }

    override fun onDestroy() {
        LinkedInTunnelClient.stop()
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        // Creating a channel whose id already exists leaves the user's settings for it as they
        // were, so repeating this on every start is harmless.
        val mgr = getSystemService(NotificationManager::class.java)!!
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "LinkedIn on this phone", NotificationManager.IMPORTANCE_MIN)
                .apply { description = "Shown while queued LinkedIn work runs from this phone." },
        )
        // Ongoing, so the user cannot swipe the notice away while the service runs.
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("LinkedIn")
            .setContentText("Queued LinkedIn work runs from this phone")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "linkedin_tunnel"
        private const val NOTIFICATION_ID = 4101

        /** Starts the service while LinkedIn is connected on this phone, and stops it otherwise. */
        fun sync(context: Context) {
            val intent = Intent(context, TunnelService::class.java)
            // Starting and stopping both use the same explicit intent, so repeated calls just
            // reconcile the service with the current connection state.
            if (LinkedInPhone.isConnected()) context.startForegroundService(intent) else context.stopService(intent)
        }
    }
}
