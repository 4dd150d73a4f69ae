package company.thetool.everything.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Live change bus: joins the `ws:{workspaceId}` broadcast channel and
 * re-emits each "data" payload as a [WorkspaceBusEvent]. Listeners treat an
 * event as "fetch again"; after a dropped connection an "inbox" event is
 * emitted so nothing missed in the gap stays stale.
 */
object WorkspaceBus {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With no replay, an event emitted while nobody is collecting is lost. tryEmit never suspends,
     * and it returns false when 64 events are already buffered for a slow collector.
     */
    private val _events = MutableSharedFlow<WorkspaceBusEvent>(replay = 0, extraBufferCapacity = 64)
    val events: SharedFlow<WorkspaceBusEvent> = _events

    private var job: Job? = null

    /** Idempotent; does nothing while already running. */
    fun start() {
        if (job != null) return
        job = scope.launch {
            var backsweep = false
            while (isActive) {
                if (backsweep) {
                    // Only passes after the first one get here, so a failed or dropped channel is
                    // retried at most every two seconds.
                    delay(2_000)
                    _events.tryEmit(WorkspaceBusEvent("inbox"))
                }
                backsweep = true // any later pass follows a dropped channel; events may have fallen in the gap
                val ws = AppSession.workspaceId
                // With no workspace yet, poll every three seconds until one is set.
                if (ws == null) delay(3_000)
                else listenOnce(ws)
            }
        }
    }

    fun stop() { job?.cancel(); job = null }

    private suspend fun listenOnce(workspace: String) {
        val channel = Realtime.channel("ws:$workspace", true)
        val collector = scope.launch {
            channel.broadcast("data").collect { payload ->
                val scope = payload.str("scope") ?: return@collect
                // Non-primitive entries are skipped. ids stays null when "ids" is missing or not
                // an array.
                val ids = (payload["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }
                _events.tryEmit(WorkspaceBusEvent(scope, payload.str("entity"), ids))
            }
        }
        // On a failed subscribe the loop retries after the delay and "inbox" sweep.
        if (!channel.subscribe()) {
            collector.cancel(); channel.unsubscribe(); return
        }
        try {
            channel.dropped.first() // park until the connection drops, then resubscribe
        } finally {
            collector.cancel()
            withContext(NonCancellable) { channel.unsubscribe() }
        }
    }
}
