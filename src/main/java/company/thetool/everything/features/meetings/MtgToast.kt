package company.thetool.everything.features.meetings

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Meetings toast helper: a neutral 2.4 s toast, an error toast, and the
 * 5 s undoable delete (optimistic remove, delayed commit, Undo). The shared
 * [Toasts] renderer owns the UI.
 */
object MtgToast {
    /** Neutral toast, optionally with an action button. */
    fun show(
        text: String,
        action: Pair<String, () -> Unit>? = null,
        seconds: Double = 2.4,
    ) {
        // Converted to milliseconds, so 2.4 s becomes 2400.
        Toasts.show(
            Toast(
                text = text,
                actionLabel = action?.first,
                onAction = action?.second,
                durationMs = (seconds * 1000).toLong(),
            ),
        )
    }

    /** Confirmation toast. */
    fun success(text: String) = show(text)

    /** Error toast. */
    fun error(text: String) = Toasts.error(text)

    /**
     * Undoable delete: runs [optimistic] right away and shows a toast with
     * Undo (invokes [undo]); only if the toast expires without Undo does
     * [commit] run. If the commit throws, [failed] is invoked.
     */
    fun deleteWithUndo(
        scope: CoroutineScope,
        message: String,
        optimistic: () -> Unit,
        undo: () -> Unit,
        commit: suspend () -> Unit,
        failed: () -> Unit,
    ) {
        // Removal happens before the toast, so the item disappears at once.
        optimistic()
        Haptic.medium()
        var undone = false
        show(
            text = message,
            action = "Undo" to {
                // The flag is set before undo() so that the commit is skipped even if undo()
                // throws.
                undone = true
                Haptic.light()
                undo()
            },
            seconds = 5.0,
        )
        // This fixed 5000 ms delay must match the toast's 5.0 seconds, or Undo could show after
        // the commit has already run.
        scope.launch {
            delay(5000)
            if (undone) return@launch // undone: skip the commit
            try {
                commit()
            } catch (e: Exception) {
                failed()
            }
        }
    }
}
