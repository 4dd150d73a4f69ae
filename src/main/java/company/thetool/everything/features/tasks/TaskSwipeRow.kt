/*
 * Draws one task of a lazy task list as a swipeable card that also takes part in drag-and-drop
 * reordering. Its state is shared with the rest of the list: drag and dropSlot decide whether the
 * drop line shows and whether the row is dimmed. rowFrames collects this row's bounds in root,
 * keyed by task id, and endFrames is forwarded alongside it. openSwipe, menuFor and rescheduling
 * hold the open swipe, the open menu and the task picked for rescheduling. Taps and menu actions
 * either navigate to the task's detail route or call into model.
 */
package company.thetool.everything.features.tasks

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.Route
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Radii
import company.thetool.everything.ui.kit.SwipeAction
import company.thetool.everything.ui.kit.SwipeRow

private class TaskSwipeRow(
    private val group: TaskSection,
    private val task: TaskItem,
    private val dropSlot: MutableState<Slot?>,
    private val drag: MutableState<ListDrag?>,
    private val rowFrames: SnapshotStateMap<String, Rect>,
    private val openSwipe: MutableState<String?>,
    private val model: TasksPageModel,
    private val rescheduling: MutableState<TaskItem?>,
    private val queue: List<TaskItem>,
    private val menuFor: MutableState<String?>,
    private val endFrames: SnapshotStateMap<String, Rect>,
    private val nav: AppNav,
) {
    /**
     * Being an extension on LazyItemScope is what gives access to animateItem, so it can only be
     * called from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        // animateItem animates the row when its position in the list changes, for example after a
        // reorder; the drop line sits above the card inside this column.
        Column(Modifier.animateItem()) {
            // Drop indicator shown while this row is the current drop slot of an active drag.
            AnimatedVisibility(
                visible = dropSlot.value == Slot(group.id, task.id) && drag.value != null,
                enter = fadeIn(tween(240)),
                exit = fadeOut(tween(240)),
            ) { DropLine() }
            // Records the row bounds for drop hit-testing; the row being dragged is dimmed.
            Box(
                Modifier
                    .onGloballyPositioned { rowFrames[task.id] = it.boundsInRoot() }
                    .alpha(if (drag.value?.id == task.id) 0.35f else 1f)
            ) {
                // Swiping is turned off while selection mode is on or a drag is running, so a
                // swipe cannot start in either case. Delete passes a one-element list to
                // model.delete, and Reschedule only stores the task in rescheduling after a light
                // haptic.
                SwipeRow(id = task.id, openId = openSwipe,
                    SwipeAction(Icon.trash, "Delete", Palette.danger, destructive = true) { model.delete(listOf(task)) },
                    SwipeAction(Icon.clock, "Reschedule", Palette.accent) { Haptic.light(); rescheduling.value = task },
                    enabled = !model.selecting && drag.value == null) {
                    // The card uses the shared palette colour, a 2dp elevation and the kit's card
                    // corner radius.
                    Card(
                        colors = CardDefaults.cardColors(containerColor = Palette.card),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                        shape = RoundedCornerShape(Radii.cardRadius),
                    ) {
                        Column(Modifier.padding(horizontal = 14.dp, vertical = 13.dp)) {
                            // Each menu action first sets menuFor to null so the menu closes
                            // before it acts. Since menuFor holds a single id, a menu shows only
                            // on a row whose id matches it. Tap and Edit both navigate to the
                            // route "tasks/<id>". Both Aha actions set reminders.all to false:
                            // onNextAha sets activeGroup to model.nextAhaGroup(task.waits, queue),
                            // and onAllAha sets it to 0. The drag state and both frame maps are
                            // passed on unchanged.
                            TaskRow(
                                task = task, allTasks = queue, onTap = { nav.navigate(Route("tasks/${task.id}")) },
                                onToggle = { model.toggle(task) },
                                onLongPress = { menuFor.value = task.id }, menuShown = menuFor.value == task.id,
                                onMenuDismiss = { menuFor.value = null },
                                onEdit = { menuFor.value = null; nav.navigate(Route("tasks/${task.id}")) },
                                onNextAha = { menuFor.value = null; model.updateTask(task.copy(
                                    waits = task.waits.copy(activeGroup = model.nextAhaGroup(task.waits, queue)),
                                    reminders = task.reminders.copy(all = false))) },
                                onAllAha = { menuFor.value = null; model.updateTask(task.copy(
                                    waits = task.waits.copy(activeGroup = 0),
                                    reminders = task.reminders.copy(all = false))) },
                                onDelete = { menuFor.value = null; model.delete(listOf(task)) },
                                selecting = model.selecting,
                                selected = task.id in model.selection,
                                onToggleSelect = { model.toggleSelected(task.id) },
                                drag = drag, rowId = task.id, rowFrames = rowFrames, endFrames = endFrames, dropSlot = dropSlot,
                            )
                        }
                    }
                }
            }
        }
    }
}
