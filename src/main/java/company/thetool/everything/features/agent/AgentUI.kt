package company.thetool.everything.features.agent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Live-action signals from the agent — which records are being worked on, and
 *  which documents the assistant is writing. */
object AgentUI {
    /** Navigation used when the agent links a record. */
    var nav: AppNav? = null

    /**
     * Minimum time a busy or writing claim stays visible before it is cleared.
     */
    private const val MIN_BUSY_MS = 420L
    /** Safety ceiling for write-in-progress state. */
    private const val WRITING_WATCHDOG_MS = 120_000L

    /** record id -> field names mid-write (spin that field's row). */
    var busyRecords: Map<String, Set<String>> by mutableStateOf(emptyMap())
        private set
    /** Ids of the documents the assistant is currently writing. */
    var writingDocs: Set<String> by mutableStateOf(emptySet())
        internal set

    // Busy claims stay visible for at least MIN_BUSY_MS. Runs accumulate
    // (a later run's fields show immediately); each source clears on its own
    // timer after the minimum. Keys: "rec:<id>" and "doc:<id>".
    private val startedAt = HashMap<String, Long>()
    private val clears = HashMap<String, Job>()
    private val watchdogs = HashMap<String, Job>()

    fun fields(recordId: String?): Set<String>? =
        recordId?.let { busyRecords[it] }

    fun markRecordBusy(id: String, fields: List<String>) {
        // A re-mark within the minimum window cancels the pending clear, so the claim stays
        // visible.
        cancelClear("rec:$id")
        // Fields are unioned with any already busy for this record rather than replaced.
        busyRecords = busyRecords + (id to (busyRecords[id].orEmpty() + fields))
        // Keeps the first start time, so the minimum is counted from the earliest claim.
        startedAt.putIfAbsent("rec:$id", System.currentTimeMillis())
    }

    fun clearRecordBusy(id: String) {
        if (id !in busyRecords) return
        scheduleClear("rec:$id") { busyRecords = busyRecords - id }
    }

    fun markDocWriting(id: String) {
        cancelClear("doc:$id")
        writingDocs = writingDocs + id
        startedAt.putIfAbsent("doc:$id", System.currentTimeMillis())
        // Each mark restarts the ceiling; the watchdog clears without waiting for the minimum.
        watchdogs[id]?.cancel()
        watchdogs[id] = agentScope.launch {
            delay(WRITING_WATCHDOG_MS)
            watchdogs.remove(id)
            startedAt.remove("doc:$id")
            writingDocs = writingDocs - id
        }
    }

    fun clearDocWriting(id: String) {
        if (id !in writingDocs) return
        // The timed clear below takes over, so the watchdog is dropped first.
        watchdogs.remove(id)?.cancel()
        scheduleClear("doc:$id") { writingDocs = writingDocs - id }
    }

    fun clearAll() {
        clears.values.forEach { it.cancel() }
        clears.clear()
        watchdogs.values.forEach { it.cancel() }
        watchdogs.clear()
        startedAt.clear()
        if (busyRecords.isEmpty() && writingDocs.isEmpty()) return
        busyRecords = emptyMap()
        writingDocs = emptySet()
    }

    private fun cancelClear(key: String) {
        clears.remove(key)?.cancel()
    }

    private fun scheduleClear(key: String, clear: () -> Unit) {
        // Without a start time, elapsed is huge and the clear runs at once. Started 100 ms ago
        // gives 420 - 100 = 320 ms remaining.
        val elapsed = System.currentTimeMillis() - (startedAt[key] ?: 0L)
        val remaining = (MIN_BUSY_MS - elapsed).coerceAtLeast(0L)
        clears[key]?.cancel()
        clears[key] = agentScope.launch {
            if (remaining > 0) delay(remaining)
            // Removes its own entry before clearing so a later mark starts a fresh window.
            clears.remove(key)
            startedAt.remove(key)
            clear()
        }
    }
}
