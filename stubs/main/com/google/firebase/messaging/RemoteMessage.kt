// Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging), a host service that is
// not served here: only the members the app's messaging service uses. The message's data travels as the bundle's
// string extras.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    /** The message's data payload. */
    val data: Map<String, String>
        get() = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
}
