package company.thetool.everything.features.sequences

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Holds the remove/opt-out for 5 s so it can still be undone locally, then sends it;
 * on failure the row's previous values are restored and an error toast is shown.
 */
internal suspend fun SeqDetailModel.finishUnenroll(
    undone: Ref.BooleanRef,
    enrollment: SeqEnrollment,
    optedOut: Boolean,
    before: Pair<String, String>,
) {
    delay(5000L)
    // Checked after the wait: if undo was pressed within the 5 s, nothing is sent.
    if (undone.element) return
    try {
        SeqService.unenroll(id, enrollment.id, optedOut)
        SeqListStore.saves.intValue++
    } catch (e: Exception) {
        // Only status and paused reason are rolled back; other row fields keep their current
        // values.
        patchRow(enrollment.id) { it.copy(status = before.first, pausedReason = before.second) }
        SeqToasts.error(e, if (optedOut) "Failed to mark opted out" else "Failed to remove person")
    }
}
