/*
 * Fetches a Twilio access token from the backend and, when push is enabled, suspends until Twilio
 * finishes unregistering the given FCM token.
 */
package company.thetool.everything.features.calls

import company.thetool.everything.api.Api
import company.thetool.everything.data.bool
import company.thetool.everything.data.str
import com.twilio.voice.Voice
import kotlinx.coroutines.suspendCancellableCoroutine

/** Fetches an access token and unregisters this device's FCM registration (best-effort). */
internal class UnregisterFetch(private val fcm: String) {
    suspend fun execute() {
        // A thrown request error and a null response both end execution quietly, without
        // unregistering.
        val t = runCatching { Api.getJson("/api/twilio/token?fcm=1", true) }.getOrNull() ?: return
        // Only a push flag of exactly true continues; false or missing both return.
        if (t.bool("push") != true) return
        val accessToken = t.str("token") ?: return
        suspendCancellableCoroutine<Unit> { cont ->
            Voice.unregister(accessToken, Voice.RegistrationChannel.FCM, fcm, UnregisterCallback(cont))
        }
    }
}
