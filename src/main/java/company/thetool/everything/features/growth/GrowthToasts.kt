package company.thetool.everything.features.growth

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts

/**
 * Shows growth toasts: errors as error toasts, everything else as a check-marked
 * toast with a success haptic.
 */
object GrowthToasts {
    fun show(message: String, error: Boolean = false) {
        if (error) {
            Toasts.error(message)
        } else {
            // Only the success path plays a haptic. Errors rely on Toasts.error alone.
            Haptic.success()
            Toasts.show(Toast(text = message, icon = Icon.check, durationMillis = 2600L))
        }
    }
}
