// Stand-in for Twilio's Voice SDK (com.twilio:voice-android), a telephony device/service that is not rebuilt:
// its native WebRTC libraries cannot load on the JVM. Only the members this app calls; no media flows.
package com.twilio.voice

import android.content.Context

object Voice {
    enum class RegistrationChannel { FCM }

    /** Starts a call: the returned call reports ringing, then connected, to [listener]. */
    fun connect(context: Context, options: ConnectOptions, listener: Call.Listener): Call =
        Call(options.params, listener).also { it.start(ringFirst = true) }

    /**
     * Reads a push payload: "callSid" with "cancelled"="true" is a cancelled invite, any other
     * "callSid" is an invite (its "from" is the caller, the rest are custom parameters).
     * Returns false when the payload is not a call message.
     */
    fun handleMessage(context: Context, data: Map<String, String>, listener: MessageListener): Boolean {
        val sid = data["callSid"] ?: return false
        if (data["cancelled"] == "true") {
            listener.onCancelledCallInvite(CancelledCallInvite(sid), null)
        } else {
            val custom = data - setOf("callSid", "from", "cancelled")
            listener.onCallInvite(CallInvite(sid, data["from"], custom))
        }
        return true
    }

    /** Records the device token for [accessToken] and answers through [listener]. */
    fun register(accessToken: String, channel: RegistrationChannel, deviceToken: String, listener: RegistrationListener) {
        if (accessToken.isEmpty() || deviceToken.isEmpty()) {
            listener.onError(RegistrationException("Missing access or device token"), accessToken, deviceToken)
            return
        }
        synchronized(registered) { registered.add(deviceToken) }
        listener.onRegistered(accessToken, deviceToken)
    }

    fun unregister(accessToken: String, channel: RegistrationChannel, deviceToken: String, listener: UnregistrationListener) {
        val removed = synchronized(registered) { registered.remove(deviceToken) }
        if (removed) listener.onUnregistered(accessToken, deviceToken)
        else listener.onError(RegistrationException("Device token is not registered"), accessToken, deviceToken)
    }

    /** Device tokens registered in this process. */
    val registered = mutableSetOf<String>()
}
