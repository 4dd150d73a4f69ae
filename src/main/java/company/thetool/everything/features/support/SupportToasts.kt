package company.thetool.everything.features.support

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts

/** Toasts for the support screens. Without an [undo] action a plain message is
 *  shown; with one, the toast gets the `Icon.trash` leading icon and an Undo
 *  action. [success] adds the success haptic and a check icon. */
object SupportToasts {
    fun show(message: String, undo: (() -> Unit)? = null) {
        if (undo == null) {
            // Plain messages stay three seconds.
            Toasts.show(Toast(message, plain = true, durationMs = 3_000))
        } else {
            // Undo toasts stay five seconds, longer than plain ones, and the callback runs only if
            // Undo is tapped.
            Toasts.show(Toast(message, icon = Icon.trash, actionLabel = "Undo", onAction = undo, durationMs = 5_000))
        }
    }

    fun success(message: String) {
        // The haptic fires before the toast is queued.
        Haptic.success()
        Toasts.show(Toast(message, icon = Icon.check, durationMs = 2_600))
    }
}
