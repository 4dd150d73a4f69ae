package company.thetool.everything.features.sequences

import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts

/**
 * Feedback for sequence changes: a [Toast] explaining why a change didn't go through,
 * or offering to undo one.
 */
internal object SeqToasts {

    /** Show a [Toast]. When [undo] is supplied it gets an Undo action and stays up longer. */
    fun show(message: String, error: Boolean = false, undo: (() -> Unit)? = null) {
        // The label and the action are both null without [undo]. With undo the toast lasts 5,000
        // ms, otherwise 2,800 ms.
        Toasts.show(
            Toast(
                message = message,
                actionLabel = if (undo != null) "Undo" else null,
                onAction = undo,
                isError = error,
                durationMs = if (undo == null) 2_800L else 5_000L,
            ),
        )
    }

    /** A failed change, explained to the user. */
    fun error(e: Throwable, fallback: String) = show(e.seqMessage(fallback), error = true)
}
