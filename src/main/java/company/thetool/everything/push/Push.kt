package company.thetool.everything.push

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import company.thetool.everything.EverythingApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The push subscription of this session: the notification channels, the device push token that
 * incoming-call registration uses, and whether the user lets notifications show.
 *
 * The token is the one the platform's messaging service hands to this device
 * ([PushMessagingService]); until it does, token-based registrations are skipped.
 */
object Push {
    /** Work tied to the push subscription (registrations), off the main thread. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _token = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = _token

    /** A new token from the messaging service. */
    fun setToken(token: String) {
        _token.value = token
    }

    /** Whether notifications may be shown: the app's notifications are on (on Android 13+ that
     *  includes the POST_NOTIFICATIONS grant). */
    fun authorized(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** Sign-in: make sure the channels exist before the first push arrives. */
    fun start() {
        PushNotifications.ensureChannels(EverythingApp.context)
    }

    /** Sign-out: drop this device's token so nothing is delivered for the old account. */
    fun unregisterBlocking() {
        _token.value = null
    }
}
