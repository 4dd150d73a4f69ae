// Stand-in for Twilio's Voice SDK (com.twilio:voice-android), a telephony device/service that is not rebuilt:
// its native WebRTC libraries cannot load on the JVM. Only the members this app calls; no media flows.
package com.twilio.voice

/** An incoming call that the caller ended before it was answered. */
class CancelledCallInvite internal constructor(val callSid: String)
