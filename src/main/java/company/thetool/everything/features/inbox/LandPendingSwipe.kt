package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext
import kotlin.math.max

/**
 * Lands a swipe whose card has flown off: steps the deck by [pendingStep] (0 is none, and is set
 * back to 0 first so a second call does nothing), puts the card's motion back at rest and, once the
 * front card is among the last six, fetches more through [loadMore] (new ids only).
 */
internal suspend fun landPendingSwipe(
    motion: StackMotion,
    pendingStep: MutableState<Int>,
    exitJob: MutableState<Job?>,
    model: MutableState<InboxStackModel>,
    animating: MutableState<Boolean>,
    loadMore: suspend () -> List<InboxConversation>,
    scope: CoroutineScope,
    fetchingMore: MutableState<Boolean>,
) {
    val step = pendingStep.value
    if (step == 0) return
    pendingStep.value = 0
    // An exit still running is stopped, unless it is the one landing now.
    exitJob.value?.takeIf { it != coroutineContext[Job] }?.cancel()
    exitJob.value = null
    model.value = model.value.let { it.copy(index = (it.index + step).coerceIn(0, max(0, it.items.size - 1))) }
    motion.x.snapTo(0f); motion.exit.snapTo(0f); motion.exitSide = 0f; motion.releasedX = 0f
    animating.value = false
    if (fetchingMore.value || model.value.index < model.value.items.size - 6) return
    fetchingMore.value = true
    scope.launch {
        val next = runCatching { loadMore() }.getOrDefault(emptyList())
        fetchingMore.value = false
        val known = model.value.items.map { it.id }.toSet()
        model.value = model.value.let { it.copy(items = it.items + next.filter { c -> c.id !in known }) }
    }
}
