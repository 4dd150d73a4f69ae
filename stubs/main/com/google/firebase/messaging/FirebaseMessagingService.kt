// Stand-in for Firebase Cloud Messaging's service base (com.google.firebase:firebase-messaging), a host service that
// is not served here: only the members the app's messaging service uses. The platform (the launcher's `push` step)
// hands it messages and tokens; nothing is fetched from Google.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    /** A data message for this device, called off the main thread. */
    open fun onMessageReceived(message: RemoteMessage) {}

    /** This device's push token, new or rotated. */
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
