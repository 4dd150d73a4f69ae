/*
 * Installs the card's swipe handling as a pointer-input block. If isComposing reports true for
 * composing, the block returns at once. Otherwise it reads the touch slop from the view
 * configuration and runs HorizontalSwipeGesture for each gesture, passing along its own fields.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.ViewConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class SwipeGestureScope(
  val viewConfig: ViewConfiguration,
  val composing: MutableState<Boolean>,
  val scope: CoroutineScope,
  val motion: StackMotion,
  val flickDist: Float,
  val threshold: Float,
  val pendingStep: MutableState<Int>,
  val exitJob: MutableState<Job>,
  val model: MutableState<InboxStackModel>,
  val animating: MutableState<Boolean>,
  val loadMore: suspend () -> List<InboxConversation>,
  val fetchingMore: MutableState<Boolean>,
) : suspend PointerInputScope.() -> Unit {
  override suspend fun invoke(pointerScope: PointerInputScope) {
    // The check runs only when the block starts. Returning here leaves this block with no gesture
    // handling until it is started again.
    if (isComposing(composing)) return
    val slop = viewConfig.touchSlop
    // awaitEachGesture reruns the same HorizontalSwipeGesture instance for each new gesture. Its
    // totals are locals, so they start fresh every time.
    pointerScope.awaitEachGesture(HorizontalSwipeGesture(slop, scope, motion, flickDist, threshold, pendingStep, exitJob, model, animating, loadMore, fetchingMore))
  }
}
