package company.thetool.everything.features.tasks

import company.thetool.everything.data.AppSession
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ─── undo-toast ───────────────────────────────────────────────────────────
/**
 * Undo for actions: show a toast with an "Undo" button; [commit] only runs once the toast
 * window elapses without undo. [restore] puts the local state back when undo is hit.
 */
internal fun taskUndo(message: String, restore: () -> Unit, commit: suspend () -> Unit) {
    // Set by the toast action and checked once after the delay, so pressing Undo after that point
    // cannot stop commit.
    var undone = false
    Toasts.show(
        Toast(
            message = message,
            actionLabel = "Undo",
            onAction = {
                undone = true
                restore()
            },
            durationMs = 5000,
        )
    )
    AppSession.scope.launch {
        // Must match the toast durationMs; if the two differ, commit may run while Undo is still
        // offered.
        delay(5000)
        if (!undone) commit()
    }
}
