// Stand-in for Twilio's Voice SDK (com.twilio:voice-android), a telephony device/service that is not rebuilt:
// its native WebRTC libraries cannot load on the JVM. Only the members this app calls; no media flows.
package com.twilio.voice

import android.os.Handler
import android.os.Looper

/** A call: its state changes reach [listener] on the main thread. */
class Call internal constructor(val params: Map<String, String>, private val listener: Listener) {
    interface Listener {
        fun onRinging(call: Call)
        fun onConnected(call: Call)
        fun onReconnecting(call: Call, cause: CallException)
        fun onReconnected(call: Call)
        fun onDisconnected(call: Call, error: CallException?)
        fun onConnectFailure(call: Call, error: CallException)
    }

    private val main = Handler(Looper.getMainLooper())
    private var ended = false

    var isMuted = false
        private set

    /** Digits sent during the call, in order. */
    val digits = StringBuilder()

    internal fun start(ringFirst: Boolean) {
        main.post {
            if (ended) return@post
            if (ringFirst) listener.onRinging(this)
            listener.onConnected(this)
        }
    }

    fun mute(muted: Boolean) { isMuted = muted }

    fun sendDigits(digits: String) { this.digits.append(digits) }

    fun disconnect() {
        if (ended) return
        ended = true
        main.post { listener.onDisconnected(this, null) }
    }
}
