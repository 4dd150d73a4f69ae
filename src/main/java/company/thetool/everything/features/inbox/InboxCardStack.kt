/*
 * Shows a full-screen stack of inbox conversation cards over a scrim and turns drags on the front
 * card into stepping, archiving, filing or status changes. The pose function maps the shared
 * StackMotion animatables and each card's offset from the front into scale, rotation, translation,
 * alpha and z-order. InboxCardStack holds the model of items, index and total, and changes it only
 * through its update, remove and restore helpers. Drags go either to the horizontal step path,
 * which commits on release and applies the index change after an exit animation, or to the
 * vertical path, which archives or opens a folder or status sheet. Archive, trash and move run on
 * the session scope so they finish after the stack closes, and each offers undo through a toast
 * that puts the card back at its old index.
 */
package company.thetool.everything.features.inbox

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import company.thetool.everything.data.AppSession
import company.thetool.everything.data.GmailLabel
import company.thetool.everything.ui.kit.GlassPickerList
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.SkelPanelRows
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.collectAsStateValue
import company.thetool.everything.ui.kit.searchPill

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pose of the card [offset] places away from the front card, given the current
 * drag / exit / swipe-up motion.
 */
private fun pose(m: StackMotion, offset: Int, width: Float, stepX: Float, stepY: Float, threshold: Float): Pose {
  // A nonzero exitSide means a horizontal step has been committed and its exit animation is
  // running, so poses follow releasedX and exit progress rather than the live x.
  val settling = m.exitSide != 0f

  // Scale drops by 12% of the dragged fraction of width, capped at 8%, rotation reaches 6 degrees
  // at a full width, and alpha drops 40% per width, capped at 30%; at x = width/2 that gives scale
  // 0.94, rotation 3, alpha 0.8.
  fun drag(x: Float): Pose {
    val f = abs(x) / width
    return Pose(1f - min(0.08f, 0.12f * f), x / width * 6f, x, m.y.value, 1f - min(0.3f, f * 0.4f), 100f)
  }

  if (offset == 0) {
    val up = m.up.value
    // As up runs from 0 to 1, the card shrinks to 0.9, flies from its current y toward -2400 px
    // and fades out completely.
    if (up > 0f) {
      return Pose(lerp(1f, 0.9f, up), 0f, 0f, lerp(m.y.value, -2400f, up), 1f - up, 100f)
    }
    if (settling) {
      // Blend from the release pose into the first back slot on the exit side.
      val from = drag(m.releasedX)
      val side = m.exitSide
      // This equals the depth-1 back-slot pose the general branch gives at d = 1 (0.975 scale, 1.5
      // degrees, 0.85 alpha), so the old front lands exactly where a neighbour would sit.
      val to = Pose(0.975f, side * 1.5f, side * stepX, stepY, 0.85f, 98.5f)
      val t = m.exit.value
      return Pose(
        lerp(from.scale, to.scale, t),
        lerp(from.rotation, to.rotation, t),
        lerp(from.x, to.x, t),
        lerp(from.y, to.y, t),
        lerp(from.alpha, to.alpha, t),
        if (t > 0.5f) 98.5f else 100f,
      )
    }
    return drag(m.x.value)
  }

  val direction = if (settling) -m.exitSide else m.x.value
  // Progress is the drag as a fraction of 2.5 times the swipe threshold, capped at 1; with a 100
  // px threshold, a 125 px drag gives 0.5.
  var progress = min(1f, abs(if (settling) m.releasedX else m.x.value) / (2.5f * threshold))
  // While settling, progress is carried from its value at release up to 1, so neighbours finish
  // their slide together with the exit.
  if (settling) progress = lerp(progress, 1f, m.exit.value)
  val towardRight = if (settling) m.exitSide > 0f else direction > 0f
  // Cards on the side the front is moving toward slide forward; the rest recede.
  val advancing = (offset > 0 && !towardRight) || (offset < 0 && towardRight)
  val sign = if (offset > 0) 1f else -1f
  val depth = abs(offset).toFloat()
  // At full progress, advancing cards move one slot closer (depth 1 becomes 0, the front pose) and
  // receding cards move one slot farther; offset -1 moving right at progress 0.5 gets d = 0.5,
  // scale 0.9875, x of half a step left.
  val d = if (advancing) max(0f, depth - progress) else depth + progress
  // Receding cards fade out when their next slot would fall past the fan: offsets of 3 or more on
  // the right, -2 or less on the left.
  val fade = if (!advancing && abs(offset) + 1 > (if (offset > 0) 3 else 2)) 1f - progress else 1f
  // Alpha loses 0.15 per slot and floors at 0; z falls by 2 per slot, and advancing cards get one
  // more, so ±1 sit at 98 or 99 and ±2 at 96 or 97.
  return Pose(
    1f - 0.025f * d,
    1.5f * d * sign,
    sign * d * stepX,
    d * stepY,
    max(0f, 1f - d * 0.15f) * fade,
    ((50 - abs(offset)) * 2 + (if (advancing) 1 else 0)).toFloat(),
  )
}

/**
 * Card stack over the inbox: swipe sideways to step through conversations,
 * swipe up to archive an email, swipe down to move it to a folder or set a status.
 */
@Composable
fun InboxCardStack(
  initial: InboxStackModel,
  onClose: () -> Unit,
  onRemoved: (InboxConversation) -> Unit = {},
  onRestored: (InboxConversation, Int) -> Unit = { _, _ -> },
  onChanged: (InboxConversation) -> Unit = {},
  loadMore: (suspend () -> List<InboxConversation>)? = null,
) {
  // Tied to this composition, so work launched here is cancelled once the stack leaves.
  val scope = rememberCoroutineScope()
  // Filing a card (archive, move, trash) and its undo outlive the stack, which closes when its last
  // card goes.
  val lasting = AppSession.scope
  // Holds items, the front index and total; every change is a whole new copy, which triggers
  // recomposition.
  val model = remember { mutableStateOf(initial) }
  val motion = remember { StackMotion() }
  // Ids of cards allowed to load full content; the set only grows while the stack is open.
  val warm = remember { mutableStateOf(setOf<String>()) }
  // True while a step exit or an archive fly-off runs; vertical drags are ignored and horizontal
  // ones apply only the pending step.
  val animating = remember { mutableStateOf(false) }
  // +1 or -1 for a committed step not yet applied to the index.
  val pendingStep = remember { mutableStateOf<Int?>(null) }
  // Kept so a new drag can cancel a running exit animation and land its step at once.
  val exitJob = remember { mutableStateOf<Job?>(null) }
  val folderSheet = remember { mutableStateOf<InboxConversation?>(null) }
  val statusSheet = remember { mutableStateOf<InboxConversation?>(null) }
  val loadingMore = remember { mutableStateOf(false) }
  val isSwiping = remember { mutableStateOf(false) }

  // 0 is hidden and 1 is shown; it drives the scrim alpha and slides every card up from one card
  // height below.
  val shown = remember { Animatable(0f) }

  LaunchedEffect(Unit) { shown.animateTo(1f, spring(stiffness = 500f, dampingRatio = 0.85f)) }

  val density = LocalDensity.current
  // Dp geometry is converted to pixels each composition so it follows the current density.
  val offsetX = with(density) { StackGeometry.offsetX.toPx() }
  val offsetY = with(density) { StackGeometry.offsetY.toPx() }
  val swipeThreshold = with(density) { StackGeometry.swipeThreshold.toPx() }
  val flickDistance = with(density) { StackGeometry.flickDistance.toPx() }
  val swipeUpThreshold = with(density) { StackGeometry.swipeUpThreshold.toPx() }
  val flickUpDistance = with(density) { StackGeometry.flickUpDistance.toPx() }
  val swipeDownThreshold = with(density) { StackGeometry.swipeDownThreshold.toPx() }
  val flickDownDistance = with(density) { StackGeometry.flickDownDistance.toPx() }

  // The card slides down and the scrim fades before onClose runs, so the caller removes the stack
  // only after the exit animation.
  fun close() {
    Haptic.light()
    scope.launch {
      shown.animateTo(0f, spring(stiffness = 500f, dampingRatio = 0.85f))
      onClose()
    }
  }

  BackHandler { close() }

  // Replaces the card with the same id and keeps the index; a card no longer in the list is
  // ignored and onChanged is not called.
  fun update(card: InboxConversation) {
    val next = model.value.items.indexOfFirst { it.id == card.id }
    if (next < 0) return
    model.value = model.value.let { it.copy(items = it.items.toMutableList().also { l -> l[next] = card }) }
    onChanged(card)
  }

  // The front index is clamped to the new last item and total drops by one, floored at 0; removing
  // the last of 5 items at index 4 leaves 4 items at index 3. An emptied list is stored and the
  // stack closes.
  fun remove(card: InboxConversation) {
    val idx = model.value.items.indexOfFirst { it.id == card.id }
    if (idx < 0) return
    val list = model.value.items.toMutableList().also { it.removeAt(idx) }
    onRemoved(card)
    if (list.isEmpty()) { model.value = model.value.copy(items = list); close(); return }
    model.value = InboxStackModel(list, min(model.value.index, list.size - 1), max(0, model.value.total - 1))
  }

  // onRestored fires even if the card is already back, but a duplicate is never inserted; the
  // position is clamped to the list end, so index 7 in a 3-item list gives 3, and the restored
  // card becomes the front.
  fun undoRemove(card: InboxConversation, idx: Int) {
    onRestored(card, idx)
    if (model.value.items.any { it.id == card.id }) return
    val list = model.value.items.toMutableList()
    val pos = min(idx, list.size)
    list.add(pos, card)
    model.value = InboxStackModel(list, pos, model.value.total + 1)
  }

  // Unlike undo, this keeps the stored index value instead of moving to the reinserted card, and
  // always shows the error toast.
  fun failRestore(card: InboxConversation, idx: Int, message: String) {
    Haptic.warning()
    onRestored(card, idx)
    if (model.value.items.any { it.id == card.id }) { Toasts.error(message); return }
    val list = model.value.items.toMutableList()
    list.add(min(idx, list.size), card)
    model.value = model.value.copy(items = list, total = model.value.total + 1)
    Toasts.error(message)
  }

  // Loads only when a loader exists, none is running and the front is within the last six items;
  // with 20 items, index 14 triggers it and 13 does not. Ids already in the list are dropped from
  // the new page.
  fun maybeLoadMore() {
    if (loadMore == null) return
    if (loadingMore.value) return
    if (model.value.index < model.value.items.size - 6) return
    loadingMore.value = true
    scope.launch {
      val next = loadMore()
      loadingMore.value = false
      val known = model.value.items.map { it.id }.toSet()
      val fresh = next.filter { it.id !in known }
      model.value = model.value.let { it.copy(items = it.items + fresh) }
    }
  }

  // Apply a horizontal step whose exit animation is still running.
  suspend fun landPendingSwipe() {
    val pending = pendingStep.value ?: return
    pendingStep.value = null
    exitJob.value?.cancel()
    model.value = model.value.copy(index = (model.value.index + pending).coerceIn(0, max(0, model.value.items.size - 1)))
    motion.x.snapTo(0f); motion.exit.snapTo(0f); motion.exitSide = 0f; motion.releasedX = 0f
    animating.value = false
    maybeLoadMore()
  }

  // dx is the total distance since the drag began, so x is snapped to it rather than animated.
  fun onHorizontalDrag(dx: Float) {
    scope.launch {
      landPendingSwipe()
      if (animating.value) return@launch
      if (motion.dragStart == 0L) motion.dragStart = System.currentTimeMillis()
      // Rubber-band at either end of the deck.
      val idx = model.value.index
      // Dragging right at the first card or left at the last moves only 15% of the finger, so 100
      // px shows as 15 px.
      val atEdge = (idx == 0 && dx > 0) || (idx == model.value.items.size - 1 && dx < 0)
      motion.x.snapTo(if (atEdge) dx * 0.15f else dx)
      val engaged = abs(dx) >= swipeThreshold && !atEdge
      // A selection haptic plays on each crossing of the threshold, in either direction.
      if (engaged != motion.crossedX) { motion.crossedX = engaged; Haptic.selection() }
    }
  }

  fun onHorizontalEnd(dx: Float, velocity: Float) {
    scope.launch {
      val started = motion.dragStart
      motion.dragStart = 0
      motion.crossedX = false
      landPendingSwipe()
      if (animating.value) return@launch
      // With no recorded start, dt defaults to 1000 ms so the quick-flick clause can't fire.
      val dt = if (started == 0L) 1000L else System.currentTimeMillis() - started
      // A step commits on a quick flick (under 200 ms past flickDistance), a drag past the
      // threshold, or a fast release over 2400 px/s past flickDistance.
      val flicked = (dt < 200 && abs(dx) > flickDistance) || abs(dx) >= swipeThreshold || (abs(velocity) > 2400f && abs(dx) > flickDistance)
      // Dragging right steps back to index - 1; dragging left steps forward.
      val forward = if (dx > 0) -1 else 1
      val target = model.value.index + forward
      // A step that isn't committed, or would go past either end, springs back using 15% of the
      // release velocity.
      if (!flicked || target !in 0 until model.value.items.size) {
        motion.x.animateTo(0f, spring(stiffness = 380f, dampingRatio = 0.82f), initialVelocity = velocity * 0.15f)
        return@launch
      }
      Haptic.medium()
      animating.value = true
      pendingStep.value = forward
      motion.releasedX = motion.x.value
      motion.exitSide = if (dx > 0) 1f else -1f
      // The step is applied only when the 300 ms exit ends or a new drag lands it, so during the
      // exit pose reads releasedX and exitSide.
      exitJob.value = scope.launch {
        motion.exit.animateTo(1f, tween(300, easing = StackGeometry.commit))
        exitJob.value = null
        landPendingSwipe()
      }
    }
  }

  // Null when the index is out of range, as with an empty list.
  val active = model.value.items.getOrNull(model.value.index)

  // Mark the front card read once it has been on top for a moment.
  LaunchedEffect(active?.id) {
    // Keyed by id, so a card that leaves the front within 450 ms is never marked; setReadState
    // runs even for cards already read.
    val card = active ?: return@LaunchedEffect
    delay(450)
    if (card.isUnread) update(card.copy(isRead = true, unreadCount = 0))
    setReadState(true, card)
  }

  // Warm the front card, then its neighbours ring by ring; prefetch the ones further out.
  LaunchedEffect(active?.id) {
    val card = active ?: return@LaunchedEffect
    warm.value = warm.value + card.id
    // Ring 1 (one step each side) warms after 250 ms, ring 2 after another 400 ms; the index is
    // read fresh at each step.
    for (ring in 1 until 3) {
      delay(if (ring == 1) 250L else 400L)
      listOf(model.value.index - ring, model.value.index + ring)
        .mapNotNull { model.value.items.getOrNull(it) }
        .forEach { warm.value = warm.value + it.id }
    }
    // Cards three and four steps away are only prefetched; the jobs run in this effect, so a new
    // front card cancels them.
    listOf(3, -3, 4, -4)
      .mapNotNull { model.value.items.getOrNull(model.value.index + it) }
      .forEach { launch(block = PrefetchConversation(it)) }
  }

  // The card flies up for 320 ms before removal, then up and y snap back for the next front card.
  // idx is taken before removal so undo puts the card back where it was.
  fun runArchive(card: InboxConversation) {
    val idx = model.value.items.indexOfFirst { it.id == card.id }
    if (idx < 0) return
    Haptic.medium()
    animating.value = true
    scope.launch {
      motion.up.animateTo(1f, tween(320, easing = StackGeometry.flyOff))
      remove(card)
      motion.up.snapTo(0f)
      motion.y.snapTo(0f)
      animating.value = false
      var restored = false
      // Archive work and its result check run on the session scope; the restored flag stops a late
      // failure from reinserting a card that undo has already restored.
      val work = lasting.async { ArchiveWork(card).run() }
      Toasts.show(Toast("Archived", actionLabel = "Undo", onAction = {
        restored = true; undoRemove(card, idx)
        lasting.launch { UndoArchive(work, card).run() }
      }))
      lasting.launch { if (work.await().isFailure && !restored) failRestore(card, idx, "Failed to archive") }
    }
  }

  // Trash is deferred: the card goes at once and the server call waits 5 seconds, so undo only has
  // to cancel the timer and reinsert.
  fun runTrash(card: InboxConversation) {
    val idx = model.value.items.indexOfFirst { it.id == card.id }
    if (idx < 0) return
    Haptic.medium(); remove(card)
    var skip = false
    val timer = lasting.launch {
      delay(5000)
      if (skip) return@launch
      runCatching { InboxService.trash(card) }.onFailure { if (!skip) failRestore(card, idx, "Failed to trash thread") }
    }
    Toasts.show(Toast("Moved to trash", actionLabel = "Undo", onAction = { skip = true; timer.cancel(); undoRemove(card, idx) }))
  }

  // The card is marked unread locally and the stack closes at once; the server result is reported
  // only by toast.
  fun runMarkUnread(card: InboxConversation) {
    update(card.copy(isRead = false)); close()
    lasting.launch { runCatching { InboxService.markUnread(card) }.onSuccess { Toasts.show("Marked as unread") }.onFailure { Toasts.error("Failed to mark as unread") } }
  }

  // Same undo and failure pattern as archive, without the fly-off animation; the move starts right
  // away.
  fun runMove(card: InboxConversation, label: GmailLabel) {
    val idx = model.value.items.indexOfFirst { it.id == card.id }
    if (idx < 0) return
    Haptic.success(); remove(card)
    var restored = false
    val work = lasting.async { runCatching { InboxService.moveToLabel(card, label.id) } }
    Toasts.show(Toast("Moved to ${label.name}", actionLabel = "Undo", onAction = {
      restored = true; undoRemove(card, idx)
      lasting.launch { UndoMove(work, card).run() }
    }))
    lasting.launch { if (work.await().isFailure && !restored) failRestore(card, idx, "Failed to move thread") }
  }

  // The card stays in the stack; undo and failure both put back the card as it was before the
  // status change. This work runs on the stack's own scope.
  fun runStatus(card: InboxConversation, statusId: String?) {
    update(card.copy(statusId = statusId)); Haptic.success()
    val label = InboxStatusBook.label(statusId)
    val work = scope.async { runCatching { InboxService.setStatus(card, statusId) } }
    Toasts.show(Toast(if (statusId == null) "Status cleared" else "Status set to $label",
      actionLabel = "Undo",
      onAction = { update(card); scope.launch { ApplyStatus(work, card).run() } }))
    scope.launch { if (work.await().isFailure) { Haptic.warning(); update(card); Toasts.error("Failed to update status") } }
  }

  // Ignored while a step or archive animation runs, checked before any coroutine is launched.
  fun onVertical(phase: VerticalPhase, card: InboxConversation) {
    if (animating.value) return
    scope.launch {
      when (phase) {
        is VerticalPhase.Changed -> {
          val dy = phase.y
          val email = card.channel == InboxChannel.Email
          // Only email cards follow the finger upward; downward drags are damped.
          motion.y.snapTo(if (dy < 0f) { if (email) dy else 0.15f * dy } else 0.5f * dy)
          val engaged = (dy <= -swipeUpThreshold && email) || dy >= swipeDownThreshold
          if (engaged != motion.crossedY) { motion.crossedY = engaged; Haptic.selection() }
        }
        is VerticalPhase.Ended -> {
          motion.crossedY = false
          val dy = phase.y
          // Only email cards archive upward, once past swipeUpThreshold or flicked past
          // flickUpDistance.
          if (dy < 0f && card.channel == InboxChannel.Email &&
            (abs(dy) >= swipeUpThreshold || (phase.flick && abs(dy) >= flickUpDistance))
          ) {
            runArchive(card)
            return@launch
          }
          // Opening a sheet doesn't return early, so the card still eases back to rest below.
          if (dy > 0f && (dy >= swipeDownThreshold || (phase.flick && dy >= flickDownDistance))) {
            Haptic.medium()
            // Non-Outlook email picks a folder; everything else picks a status.
            if (card.channel == InboxChannel.Email && card.emailProvider != "outlook") folderSheet.value = card
            else statusSheet.value = card
          }
          // Runs for every release not handed to archive, including cancelled and short drags.
          motion.y.animateTo(0f, tween(300, easing = StackGeometry.commit))
        }
      }
    }
  }

  val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
  val navInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
  val viewConfig = LocalViewConfiguration.current

  BoxWithConstraints(Modifier.fillMaxSize()) {
    val width = constraints.maxWidth.toFloat()
    // Scrim; tapping it closes the stack.
    Box(
      Modifier.fillMaxSize().graphicsLayer { alpha = shown.value }.background(Color(0xFF020617).copy(alpha = 0.45f))
        .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { close() },
    )
    val stack = model.value
    // Up to four cards on each side of the front are composed; key(card.id) keeps each card's
    // state as its offset shifts.
    for (offset in -4..4) {
      val card = stack.items.getOrNull(stack.index + offset) ?: continue
      key(card.id) {
        val cardPose = pose(motion, offset, width, offsetX, offsetY, swipeThreshold)
        // The pointer handler restarts only when the id changes, so it reads the card through this
        // to see later copies, such as a status change.
        val latest = rememberUpdatedState(card)
        Box(
          Modifier.fillMaxSize().padding(top = topInset, bottom = navInset).zIndex(cardPose.z)
            .graphicsLayer {
              translationX = cardPose.x
              // While shown is below 1, every card is pushed down by the unshown share of its
              // height.
              translationY = cardPose.y + (1f - shown.value) * size.height
              scaleX = cardPose.scale
              scaleY = cardPose.scale
              rotationZ = cardPose.rotation
              alpha = cardPose.alpha
            }
            .then(
              if (offset != 0) Modifier else Modifier.pointerInput(card.id) {
                val tracker = VelocityTracker()
                var dx = 0f
                var dy = 0f
                // null until the drag passes touch slop, then true for a horizontal drag.
                var horizontal: Boolean? = null
                // Runs on end and on cancel alike; a drag that never passed touch slop does
                // nothing. A vertical release counts as a flick above 2400 px/s.
                fun finish() {
                  isSwiping.value = false
                  val velocity = tracker.calculateVelocity()
                  when (horizontal) {
                    true -> onHorizontalEnd(dx, velocity.x)
                    false -> onVertical(VerticalPhase.Ended(dy, abs(velocity.y) > 2400f), latest.value)
                    null -> Unit
                  }
                }
                detectDragGestures(
                  onDragStart = { dx = 0f; dy = 0f; horizontal = null; tracker.resetTracking(); isSwiping.value = true },
                  onDragEnd = { finish() },
                  onDragCancel = { finish() },
                ) { change, amount ->
                  change.consume()
                  tracker.addPosition(change.uptimeMillis, change.position)
                  dx += amount.x
                  dy += amount.y
                  // The direction locks once movement passes touch slop and holds for the rest of
                  // the drag; a tie goes horizontal.
                  if (horizontal == null && max(abs(dx), abs(dy)) > viewConfig.touchSlop) horizontal = abs(dx) >= abs(dy)
                  when (horizontal) {
                    true -> onHorizontalDrag(dx)
                    false -> onVertical(VerticalPhase.Changed(dy), latest.value)
                    null -> Unit
                  }
                }
              },
            ),
        ) {
          InboxCard(
            card,
            warm = card.id in warm.value,
            front = offset == 0,
            onTrash = { runTrash(card) },
            onMarkUnread = { runMarkUnread(card) },
            onChanged = { update(it) },
          )
        }
      }
    }

    // Read once into a local so the non-null card is what the picker later acts on.
    val moveCard = folderSheet.value
    if (moveCard != null) StandardSheet(onDismiss = { folderSheet.value = null }) {
      MoveToFolderSheet(onClose = { folderSheet.value = null }, onPick = { picked ->
        folderSheet.value = null
        runMove(moveCard, picked)
      })
    }
    val statusCard = statusSheet.value
    if (statusCard != null) StandardSheet(onDismiss = { statusSheet.value = null }) {
      StatusPickerSheet(selected = statusCard.statusId, onClose = { statusSheet.value = null }, onPick = { picked ->
        statusSheet.value = null
        runStatus(statusCard, picked)
      })
    }
  }
}

/**
 * Lists folder labels from the cache, fetching and caching them only if the cache is empty,
 * filters them by the typed text and offers to create a label when none matches exactly.
 */
@Composable
fun MoveToFolderSheet(onClose: () -> Unit, onPick: (GmailLabel) -> Unit) {
  val labels = remember { mutableStateOf(FolderCache.labels) }
  val search = remember { mutableStateOf("") }
  val error = remember { mutableStateOf<String?>(null) }
  val creating = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  LaunchedEffect(Unit) {
    if (labels.value.isNotEmpty()) return@LaunchedEffect
    // A failed fetch leaves the cache untouched and shows the exception message in place of the
    // rows.
    try { labels.value = InboxService.labels(); FolderCache.labels = labels.value }
    catch (t: Exception) { error.value = t.message }
  }
  val term = search.value.trim()
  // Trimmed text matches by case-insensitive substring, so "inv" matches "Invoices".
  val filtered = if (term.isEmpty()) labels.value else labels.value.filter { it.name.contains(term, ignoreCase = true) }

  Column {
    SheetHeader("Move to folder", onClose = onClose)
    Row(
      Modifier.padding(horizontal = 16.dp, vertical = 12.dp).fillMaxWidth().height(42.dp).searchPill()
        .padding(horizontal = 14.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      IconView(Icon.search, 15.dp, tint = Palette.secondary)
      PlainField(search.value, { search.value = it }, placeholder = "Search or create...",
        modifier = Modifier.weight(1f), style = Type.sans(16.sp, color = Palette.ink))
    }

    LazyColumn(Modifier.fillMaxWidth()) {
      if (labels.value.isEmpty() && error.value == null) item { SkelPanelRows(4) }
      error.value?.let { msg -> item { FoldersLoadErrorNote(msg)(this) } }
      items(filtered.size, key = MoveToFolderKey({ (it as GmailLabel).id }, filtered),
        contentType = MoveToFolderContentType(MoveToFolderNoContentType, filtered)) { i -> MoveToFolderItem(filtered, onPick)(this, i) }
      // Offer to create the typed name when no label matches it exactly.
      val exact = labels.value.any { it.name.equals(term, ignoreCase = true) }
      if (term.isNotEmpty() && !exact) item { CreateLabelRow(term, scope, onPick, creating, error)(this) }
    }
  }
}

/**
 * Shows the status book in a picker with an extra "No status" row, and routes each picker action
 * to a status operation on this sheet's scope.
 */
@Composable
fun StatusPickerSheet(
  selected: String?,
  onClose: () -> Unit,
  onPick: (String?) -> Unit,
) {
  val book = InboxStatusBook.statuses.collectAsStateValue()
  val scope = rememberCoroutineScope()
  // Until the first load answers, an empty book means loading; after it, no statuses yet.
  val loaded = remember { mutableStateOf(book.isNotEmpty()) }
  // loaded turns true only after load returns, so the skeleton stays until then.
  LaunchedEffect(Unit) { InboxStatusBook.load(); loaded.value = true }

  Column {
    SheetHeader("Status", onClose = onClose)
    if (book.isEmpty() && !loaded.value) {
      SkelPanelRows(4, feed = true)
    } else {
      // The "No status" option always comes last, after the book's own order.
      val options = book.map { PickerOption(it.id, it.name, statusDot(it.color)) } +
        PickerOption("", "No status", statusDot("gray"))
      // The empty id stands for "No status"; it can't be renamed, recolored or deleted.
      GlassPickerList(
        options,
        setOf(selected ?: ""),
        false,
        "status",
        true,
        onSelect = { onPick(it.id.ifEmpty { null }) },
        onAdd = { name -> scope.launch { createStatusAndPick(name, onPick) } },
        onRename = { option, name ->
          if (option.id.isNotEmpty()) scope.launch { updateStatusName(option, name) }
        },
        onRecolor = { option, color ->
          if (option.id.isNotEmpty()) scope.launch { setStatusColor(option, InboxStatusBook.hex(color)) }
        },
        onDelete = { option ->
          if (option.id.isNotEmpty()) scope.launch { removeStatus(option) }
        },
        onReorder = { ids -> scope.launch { reorderStatuses(ids) } },
        onCreateWithColor = { name, color ->
          scope.launch { createAndPickStatus(name, InboxStatusBook.hex(color), onPick) }
        },
      )
    }
  }
}

/**
 * Not clamped: t = 0 gives a, t = 1 gives b, so lerp(1, 0.9, 0.5) = 0.95.
 */
private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
