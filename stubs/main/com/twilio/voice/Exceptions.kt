// Stand-in for Twilio's Voice SDK (com.twilio:voice-android), a telephony device/service that is not rebuilt:
// its native WebRTC libraries cannot load on the JVM. Only the members this app calls; no media flows.
package com.twilio.voice

open class VoiceException(message: String) : Exception(message)

class CallException(message: String) : VoiceException(message)

class RegistrationException(message: String) : VoiceException(message)
