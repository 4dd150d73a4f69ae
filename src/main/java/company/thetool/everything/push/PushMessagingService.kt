package company.thetool.everything.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import company.thetool.everything.features.calls.CallEngine

/**
 * The app's messaging service: a new device token becomes [Push.token] and registers for
 * incoming calls; a message rings when it is a call invite and otherwise shows its notification.
 */
class PushMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Push.setToken(token)
        CallEngine.onPushToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (CallEngine.handlePush(this, message.data)) return
        PushNotifications.show(this, message.data)
    }
}
