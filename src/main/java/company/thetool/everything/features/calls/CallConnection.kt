/*
 * A self-managed Telecom connection that passes the system's answer, reject, disconnect, abort,
 * DTMF and audio-route callbacks on to CallEngine, and shows the incoming-call notification when
 * Telecom asks for it. The constructor sets the number as a tel: address and adds a caller name
 * only when one is given; finish ends the call.
 */
package company.thetool.everything.features.calls

import android.content.Context
import android.net.Uri
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager

class CallConnection(
    private val context: Context,
    number: String,
    name: String?,
) : Connection() {
    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = CAPABILITY_MUTE
        audioModeIsVoip = true
        setAddress(Uri.fromParts("tel", number, null), TelecomManager.PRESENTATION_ALLOWED)
        if (!name.isNullOrBlank()) {
            setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED)
        }
    }

    override fun onShowIncomingCallUi() {
        CallNotifications.showIncoming(context)
    }

    override fun onAnswer() { CallEngine.answer() }
    override fun onAnswer(videoState: Int) { CallEngine.answer() }
    override fun onReject() { CallEngine.decline() }
    override fun onDisconnect() { CallEngine.hangUp() }
    override fun onAbort() { CallEngine.hangUp() }
    override fun onPlayDtmfTone(c: Char) {
        CallEngine.sendDigits(c.toString(), fromTelecom = true)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onCallAudioStateChanged(state: CallAudioState?) {
        // Only the speaker route counts as true; every other route, or a null state, reports
        // false.
        CallEngine.onAudioRoute(state?.route == CallAudioState.ROUTE_SPEAKER)
    }

    /** End the system-level call (errors are ignored). */
    fun finish(cause: Int) {
        // Any exception from setDisconnected or destroy is caught and dropped, so destroy is
        // skipped if setDisconnected throws.
        runCatching {
            setDisconnected(DisconnectCause(cause))
            destroy()
        }
    }
}
