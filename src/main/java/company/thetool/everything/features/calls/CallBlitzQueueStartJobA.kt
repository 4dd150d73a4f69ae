/*
 * A suspend function object that ignores its CoroutineScope argument and calls callBlitzQueueStart
 * with the queue, starting-flag and run-list states it holds.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CallBlitzQueueStartJobA(
    private val queueState: MutableState<List<QueueEntry>>,
    private val startingState: MutableState<Boolean>,
    private val runState: MutableState<List<BlitzRunItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { callBlitzQueueStart(queueState, startingState, runState) }
}
