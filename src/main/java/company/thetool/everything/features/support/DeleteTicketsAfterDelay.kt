/*
 * After a five-second undo window, deletes the tickets one by one, then clears them from pending
 * deletes; a failure stops the loop, shows a toast and reloads.
 */
package company.thetool.everything.features.support

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun deleteTicketsAfterDelay(
    undone: Ref.BooleanRef,
    ids: List<String>,
) {
    delay(5000)
    // Undo during the wait skips everything, even the pending-delete cleanup.
    if (undone.element) return
    var failed = false
    for (id in ids) {
        try {
            SupportService.deleteTicket(id)
        } catch (_: Exception) {
            failed = true
            // Later ids are not tried.
            break
        }
    }
    // Made (or failed): a load from now on shows what the server holds.
    TicketsStore.pendingDeletes -= ids
    if (failed) {
        SupportToasts.show(if (ids.size == 1) "Failed to delete ticket" else "Failed to delete tickets")
        TicketsStore.load()
    }
}
