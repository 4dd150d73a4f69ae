/*
 * Sends settings feedback to toasts: success adds a haptic and a 2.6-second check toast, and
 * errors use the shared error toast.
 */
package company.thetool.everything.features.settings

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts

object SettingsToaster {
    fun success(message: String) {
        Haptic.success()
        Toasts.show(Toast(message, icon = Icon.check, durationMillis = 2600L))
    }

    fun error(message: String) = Toasts.error(message)

    /**
     * Reduces the throwable to text first, so both error paths end in one toast.
     */
    fun error(e: Throwable, fallback: String) = error(e.userMessage(fallback))
}
