/*
 * Draws one task row with its tap, long-press and drag gestures and its action menu. Tap toggles
 * selection in selection mode and otherwise runs the task with its queue. The row shares state
 * holders with its list: menuFor holds the one task id whose menu is open, while drag and dropSlot
 * track a reorder that updateSlot computes from the measured rowFrames and endFrames. A drag flows
 * from start to delta to end, and the end clears both holders before asking the model to land the
 * task.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette

internal class TaskRowItem(
  private val task: TaskItem,
  private val queue: List<TaskItem>,
  private val model: TasksPageModel,
  private val menuFor: MutableState<String?>,
  private val rowFrames: SnapshotStateMap<String, Rect>,
  private val drag: MutableState<ListDrag?>,
  private val endFrames: SnapshotStateMap<String, Rect>,
  private val dropSlot: MutableState<Slot?>,
  private val nav: AppNav,
  private val rescheduling: MutableState<TaskItem?>
) {
  @Composable
  operator fun invoke() {
    val ground = Palette.ground
    val gestured =
        rowGestures(
            modifier = Modifier.background(ground),
            taskId = task.id,
            enabled = true,
            onTap =
                remember(task, queue) {
                  { if (model.selecting) model.toggleSelect(task) else model.execute(task, queue) }
                },
            onLongPress =
                remember(task) {
                  {
                    // Long-press opens this row's menu only outside selection mode, and because
                    // menuFor holds a single id, this replaces any other open menu.
                    if (!model.selecting) {
                      Haptic.medium()
                      menuFor.value = task.id
                    }
                  }
                },
            onDragStart =
                remember(task) {
                  { localTop: Float ->
                    if (!model.selecting) {
                      // Starting a drag closes any open menu.
                      menuFor.value = null
                      Haptic.light()
                      // The drag y is in list coordinates: a row top of 300 and a touch at 20 give
                      // y 320, with 20 kept as well. A row with no recorded frame uses top 0.
                      val top = rowFrames[task.id]?.top ?: 0f
                      drag.value = ListDrag(task.id, top + localTop, localTop)
                      updateSlot(drag, model, endFrames, rowFrames, dropSlot)
                    }
                  }
                },
            onDragDelta =
                remember {
                  { delta: Float ->
                    drag.value?.let {
                      // Deltas do nothing when no drag is active, for instance when the drag began
                      // in selection mode.
                      drag.value = it.copy(y = it.y + delta)
                      updateSlot(drag, model, endFrames, rowFrames, dropSlot)
                    }
                  }
                },
            onDragEnd =
                remember {
                  {
                    // Both holders are read before they are cleared, so the drop uses the last
                    // computed slot.
                    val current = drag.value
                    val slot = dropSlot.value
                    drag.value = null
                    dropSlot.value = null
                    // A slot in front of the dragged task itself would not change the order, so it
                    // is skipped.
                    if (current != null && slot != null && slot.beforeId != current.id) {
                      model.land(current.id, slot.section, slot.beforeId)
                    }
                  }
                })
    Box(modifier = gestured, contentAlignment = Alignment.TopStart) {
      TaskRow(
          task = task,
          selecting = model.selecting,
          selected = model.selected.contains(task.id),
          onAdvance = remember(task) { { model.advance(task) } },
          onStepBack = remember(task) { { model.stepBack(task) } },
          onStage =
              remember(task) {
                { stage ->
                  if (stage == "complete") model.complete(task) else model.setStatus(task, stage, true)
                }
              },
          onOpen = remember(nav) { { ref -> nav.open(ref.path) } })
      // Only the row whose id is in menuFor shows its menu.
      val menuOpen = menuFor.value == task.id
      val dismiss = remember { { menuFor.value = null } }
      val reschedule = remember(task) { { rescheduling.value = task } }
      val open = remember(nav) { { path: String -> nav.open(path) } }
      TaskRowMenu(
          open = menuOpen,
          onDismiss = dismiss,
          task = task,
          model = model,
          queue = queue,
          onReschedule = reschedule,
          onOpen = open)
    }
  }
}
