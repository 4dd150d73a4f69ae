// Stand-in for Twilio's Voice SDK (com.twilio:voice-android), a telephony device/service that is not rebuilt:
// its native WebRTC libraries cannot load on the JVM. Only the members this app calls; no media flows.
package com.twilio.voice

import android.content.Context

/** A ringing incoming call. */
class CallInvite internal constructor(
    val callSid: String,
    val from: String?,
    val customParameters: Map<String, String>,
) {
    var rejected = false
        private set

    /** Answers: the call reports connected to [listener]. */
    fun accept(context: Context, listener: Call.Listener): Call {
        check(!rejected) { "The invite was rejected" }
        return Call(customParameters, listener).also { it.start(ringFirst = false) }
    }

    fun reject(context: Context) { rejected = true }
}
