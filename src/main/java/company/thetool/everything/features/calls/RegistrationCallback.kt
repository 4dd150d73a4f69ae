/*
 * Bridges Twilio Voice push registration to a suspended coroutine: the caller suspends on a
 * CancellableContinuation, hands it here, and whichever callback Twilio fires resumes it.
 */
package company.thetool.everything.features.calls

import android.content.SharedPreferences
import android.util.Log
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Stores [key] as the registered push key on success and resumes the waiting caller either way. */
class RegistrationCallback(
    private val prefs: SharedPreferences,
    private val key: String,
    cont: CancellableContinuation<Unit>,
) : RegistrationListener {
    private val cont = cont
    /**
     * Writes the registered key and the current epoch-milliseconds time through apply(), which
     * does not wait for the disk write, and then resumes the caller.
     */
    override fun onRegistered(accessToken: String, fcmToken: String) {
        prefs.edit().putString("voip-push-registered", key)
            .putLong("voip-push-registered-at", System.currentTimeMillis()).apply()
        // The isActive check skips a continuation that was cancelled or already resumed, since
        // resuming twice throws.
        if (cont.isActive) cont.resume(Unit)
    }

    override fun onError(err: RegistrationException, accessToken: String, fcmToken: String) {
        Log.w("CallEngine", "Twilio push registration failed: ${err.message}")
        // Failure is only logged, and the caller resumes normally, so the only sign of failure is
        // the preference left unwritten.
        if (cont.isActive) cont.resume(Unit)
    }
}
