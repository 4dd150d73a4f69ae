// Stand-in for Twilio's Voice SDK (com.twilio:voice-android), a telephony device/service that is not rebuilt:
// its native WebRTC libraries cannot load on the JVM. Only the members this app calls; no media flows.
package com.twilio.voice

/** What an outgoing call is placed with: an access token and the parameters for the backend. */
class ConnectOptions private constructor(val accessToken: String, val params: Map<String, String>) {
    class Builder(private val accessToken: String) {
        private var params: Map<String, String> = emptyMap()

        fun params(params: Map<String, String>) = apply { this.params = params }

        fun build() = ConnectOptions(accessToken, params)
    }
}
