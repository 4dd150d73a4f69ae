/*
 * Plays one swipe as a suspend sequence: the card's exit animation runs to 1 first, then
 * landPendingSwipe receives every held state, so it reads and writes the caller's shared step,
 * job, model and flags.
 */
package company.thetool.everything.features.inbox

import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** A swipe, end to end: sling the card off, then land the pending swipe. */
private class ExitAndLand(
    private val motion: StackMotion,
    private val pendingStep: MutableState<Int>,
    private val exitJob: MutableState<Job?>,
    private val model: MutableState<InboxStackModel>,
    private val animating: MutableState<Boolean>,
    private val loadMore: suspend () -> List<InboxConversation>,
    private val scope: CoroutineScope,
    private val fetchingMore: MutableState<Boolean>,
) {
    suspend fun run() {
        with(motion.exit) {
            // A damping ratio of 1 stops the card at 1 without overshoot. If this suspending
            // animateTo is cancelled, its cancellation exception skips the landing below.
            animateTo(1f, spring(stiffness = 420f, dampingRatio = 1f))
        }
        // Reached only after the exit animation finishes.
        landPendingSwipe(
            motion,
            pendingStep,
            exitJob,
            model,
            animating,
            loadMore,
            scope,
            fetchingMore,
        )
    }
}
