/*
 * Sends a reschedule to the server, then shows a toast naming the new start time with a
 * four-second Undo. Undo restores the original slot in store.moves and launches the rollback. A
 * failure removes the pending move and shows an error.
 */
package company.thetool.everything.features.meetings

import company.thetool.everything.api.Api
import kotlinx.coroutines.launch

internal suspend fun rescheduleContinuation(
    ev: MtgEvent,
    start: java.time.Instant,
    end: java.time.Instant,
    os: java.time.Instant,
    store: MeetingsStore,
    key: String,
    oe: java.time.Instant,
) {
    try {
        MeetingsService.reschedule(ev, start, end)
        // Same-day moves show only the time, while other moves add the weekday.
        val hhmm = if (MtgDate.sameDay(start, os)) MtgDate.time(start)
        else MtgDate.format(start, "EEE h:mm a")
        // Undo restores the original slot locally, then reverts it on the server.
        MtgToast.show("Moved to $hhmm", "Undo" to {
            store.moves[key] = os to oe
            store.scope.launch {
                rescheduleRollbackContinuation(store, ev, os, oe)
            }
        }, 4.0)
        store.didWrite()
    } catch (e: Exception) {
        store.moves.remove(key)
        val msg = (e as? Api.Failure)?.message ?: "Failed to reschedule"
        MtgToast.error(msg)
    }
}
