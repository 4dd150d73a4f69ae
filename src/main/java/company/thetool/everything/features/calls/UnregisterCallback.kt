/*
 * Adapts Twilio's unregistration listener to a suspended coroutine by resuming the continuation
 * passed in at construction.
 */
package company.thetool.everything.features.calls

import com.twilio.voice.RegistrationException
import com.twilio.voice.UnregistrationListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Resumes the waiting caller once unregistration settles, whether it succeeded or failed. */
class UnregisterCallback(
    done: CancellableContinuation<Unit>,
) : UnregistrationListener {
    private val done = done
    override fun onUnregistered(accessToken: String, fcmToken: String) {
        // The isActive check skips a continuation that was already cancelled, for example by the
        // five-second timeout, or already resumed.
        if (done.isActive) done.resume(Unit)
    }

    /**
     * The error is dropped without logging, so the caller resumes exactly as on success.
     */
    override fun onError(err: RegistrationException, accessToken: String, fcmToken: String) {
        if (done.isActive) done.resume(Unit)
    }
}
