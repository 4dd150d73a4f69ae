/*
 * Starts a blitz run by handing the queue, starting flag and run list to callBlitzQueueStart;
 * start suspends, so call it from a coroutine.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.MutableState

internal class QueueStartJob(
    private val queue: MutableState<List<QueueEntry>>,
    private val starting: MutableState<Boolean>,
    private val run: MutableState<List<BlitzRunItem>>,
) {
    /** Start the run from the current queue. */
    suspend fun start() = callBlitzQueueStart(queue, starting, run)
}
