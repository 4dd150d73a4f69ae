package company.thetool.everything.features.meetings

import java.time.Instant

/**
 * Empty-slot tap → onSlot(time, time + 1h). If an edit is in progress
 * (editingKey != null), tapping anywhere just cancels it.
 */
internal class SlotTap(
    private val store: MeetingsStore,
    private val onSlot: (Instant, Instant) -> Unit,
) : (Instant) -> Unit {
    override fun invoke(time: Instant) {
        // A tap during an edit only clears editingKey; onSlot is not called for that tap.
        if (store.editingKey != null) {
            store.editingKey = null
            return
        }
        // The new slot always spans one hour (3600 seconds) from the tapped instant.
        val end = time.plusSeconds(3600L)
        onSlot(time, end)
    }
}
