/*
 * Logs one blitz-run call and then moves the run on or reports the failure. The class holds the
 * run's shared Compose state. logAndAdvance passes the item, the chosen option, and the values
 * read from the purpose, notes and dialedAt states to logOutcome. Only a true result hands that
 * state to blitzRunNext.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import java.time.Instant

internal class BlitzRunLogOutcome(
    private val item: BlitzRunItem,
    private val option: CallOption,
    private val purpose: MutableState<String?>,
    private val notes: MutableState<String>,
    private val dialedAt: MutableState<Instant?>,
    private val saving: MutableState<Boolean>,
    private val items: List<BlitzRunItem>,
    private val done: () -> Unit,
    private val logging: MutableState<Boolean>,
    private val disposition: MutableState<String>,
    private val index: MutableIntState,
) {
    /** Log the outcome for the item; advance on success, otherwise warn. */
    suspend fun logAndAdvance() {
        val i = item
        val opt = option
        val ok = logOutcome(
            item = i,
            option = opt,
            purpose = purpose.blitzRunPurpose(),
            notes = notes.blitzRunNotes(),
            dialedAt = dialedAt.blitzRunDialedAt(),
        )
        // Cleared before branching, so both a successful and a failed log leave saving false.
        saving.setBlitzRunSaving(false)
        if (ok) {
            Haptic.success()
            // Only reached after a successful log; on failure index is left untouched, so the same
            // item stays current.
            blitzRunNext(items, done, logging, disposition, purpose, notes, dialedAt, index)
        } else {
            Haptic.warning()
            Toasts.error("Couldn't log the call")
        }
    }
}
