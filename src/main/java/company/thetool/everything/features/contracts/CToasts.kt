/*
 * Shows contract-area toasts through the UI kit, adding a success haptic and a duration given in
 * seconds.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts

object CToasts {
    /**
     * Seconds become whole milliseconds, so 2.8 gives 2800; action carries label and callback
     * together, or neither.
     */
    fun show(message: String, error: Boolean = false, seconds: Double = 2.8, action: Pair<String, () -> Unit>? = null) {
        // Only non-error toasts trigger the haptic.
        if (!error) Haptic.success()
        Toasts.show(
            Toast(
                message = message,
                actionLabel = action?.first,
                action = action?.second,
                isError = error,
                durationMs = (seconds * 1000).toLong(),
            ),
        )
    }

    /** Shows the friendly message [cMessage] maps the error to, as an error toast. */
    fun error(e: Throwable, fallback: String) = show(cMessage(e, fallback), error = true)
}
