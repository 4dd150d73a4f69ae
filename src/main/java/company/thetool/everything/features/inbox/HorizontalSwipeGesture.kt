/*
 * Runs one pointer gesture for a stack card. It follows the first pointer down, sums its movement
 * and velocity, and decides only once, after the drag leaves the slop, whether the drag is
 * horizontal. A horizontal drag is consumed and passed to horizontalChanged on each move, then to
 * horizontalEnded on release with the total offset and x velocity. A vertical drag is dropped.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Horizontal dominance tracking: once the drag passes the slop it is judged horizontal or not.
 * Listens on the Initial pass so the card sees the pointer before its parents.
 */
internal class HorizontalSwipeGesture(
  val slop: Float,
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
) : suspend AwaitPointerEventScope.() -> Unit {
  override suspend fun invoke(pointerScope: AwaitPointerEventScope) {
    // With requireUnconsumed false, a down already consumed by another handler still starts
    // tracking.
    val down = pointerScope.awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Seeding the tracker with the down position lets the release velocity cover the whole drag.
    val velocityTracker = VelocityTracker()
    velocityTracker.addPosition(down.uptimeMillis, down.position)
    var totalX = 0f
    var totalY = 0f
    var horizontal: Boolean? = null
    while (true) {
      val event = pointerScope.awaitPointerEvent(pass = PointerEventPass.Initial)
      // If the original pointer is missing from an event, the gesture ends without calling
      // horizontalEnded.
      val change = event.changes.firstOrNull { it.id == down.id } ?: break
      // On release, only a drag judged horizontal is reported, so taps and undecided drags just
      // end.
      if (!change.pressed) {
        if (horizontal == true) horizontalEnded(scope, motion, flickDist, threshold, pendingStep, exitJob, model, animating, loadMore, fetchingMore, totalX, velocityTracker.calculateVelocity().x)
        break
      }
      val drag = change.positionChange()
      totalX = totalX + drag.x
      totalY = totalY + drag.y
      velocityTracker.addPosition(change.uptimeMillis, change.position)
      // Example with slop 8: totals (10, 8) pass because 10 > 8, and 10 > 9.6 makes the drag
      // horizontal.
      if (horizontal == null && (abs(totalX) > slop || abs(totalY) > slop)) {
        horizontal = abs(totalX) > abs(totalY) * 1.2f // horizontal only if clearly wider than tall
      }
      if (horizontal == false) break // vertical drag: not handled here
      if (horizontal == true) {
        // Consuming marks the move as used for later passes, so handlers that check consumption do
        // not react to it.
        change.consume()
        // Passes the cumulative totalX, not this event's delta.
        horizontalChanged(scope, motion, threshold, pendingStep, exitJob, model, animating, loadMore, fetchingMore, totalX)
      }
    }
  }
}
