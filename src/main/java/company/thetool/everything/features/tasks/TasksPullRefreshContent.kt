/*
 * Builds the scrolling tasks list for a box content slot: a title, then the loaded tasks, a
 * load-error note, or a skeleton while nothing has arrived. Loaded tasks appear as an optional
 * activity chart followed by either a board or collapsible sections. The section rows and
 * section-end markers share drag, drop-slot, frame, menu and reschedule state with each other. The
 * class only holds that state and the model, and reads the model inside invoke to choose which
 * branch is shown.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.EmptyNote

@Suppress("LongParameterList")
internal class TasksPullRefreshContent(
    private val padding: PaddingValues,
    private val listState: LazyListState,
    private val nav: AppNav,
    private val drag: MutableState<ListDrag?>,
    private val model: TasksPageModel,
    private val dropSlot: MutableState<Slot?>,
    private val rowFrames: SnapshotStateMap<String, Rect>,
    private val openRow: MutableState<String?>,
    private val rescheduling: MutableState<TaskItem?>,
    private val menuFor: MutableState<String?>,
    private val endFrames: SnapshotStateMap<String, Rect>,
) {

    @Composable
    operator fun invoke(p1: BoxScope) {
        // Top and bottom padding come from the given insets, and the bottom gets an extra 150dp so
        // the last rows can scroll up past that inset.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                top = padding.calculateTopPadding(),
                bottom = padding.calculateBottomPadding() + 150.dp,
            ),
            // Scrolling is locked while a row is being dragged.
            userScrollEnabled = drag.value == null,
        ) {
            // The title is the first item in every state, so it scrolls away with the list.
            item(key = "title") { LargeTopAppBarTitle("Vigilance Plan") }

            val all = model.tasks
            // The order gives loaded tasks priority: the error note shows only while tasks are
            // null, and the skeleton shows when neither tasks nor an error is set.
            when {
                all != null -> {
                    // The list is passed through model.owned before it reaches the chart, the
                    // board or the sections.
                    val tasks = model.owned(all)
                    if (model.showActivity) item(key = "chart") { ActivityChartCard(tasks) }
                    // Board mode replaces all sections with a single item, built from the grouped
                    // columns plus callbacks bound to nav and the model.
                    if (model.board) {
                        item(key = "board") {
                            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                                TasksBoard(model.boardColumns(tasks), nav::toTasks, model::advance, { nav.open(it.path) }, model::land)
                            }
                        }
                    } else {
                        val sections = model.sections(tasks)
                        // With no sections the empty state is the only item after the title and
                        // chart, because the loop below then adds nothing.
                        if (sections.isEmpty()) {
                            item(key = "empty") { LifeOsEmptyState() }
                        }
                        // Flattened across every section, collapsed ones included, and handed to
                        // each row as visibleTasks.
                        val visible = sections.flatMap { it.tasks }
                        sections.forEach { section ->
                            val collapsed = section.id in model.collapsed
                            // The h- and end- prefixes keep header and end keys apart from rows
                            // keyed by raw task id, because LazyColumn rejects duplicate keys.
                            item(key = "h-${section.id}") { TaskSectionHeaderItem(section, collapsed, model).invoke(this) }
                            // A collapsed section keeps its header and end marker but adds no
                            // rows.
                            if (!collapsed) {
                                section.tasks.forEach { task ->
                                    item(key = task.id) {
                                        // Each row shares the drag, drop-slot, frame and menu
                                        // state, and onReschedule stores its task in rescheduling.
                                        TaskListRow(
                                            section = section,
                                            task = task,
                                            dropSlot = dropSlot,
                                            drag = drag,
                                            rowFrames = rowFrames,
                                            openRow = openRow,
                                            model = model,
                                            rescheduling = rescheduling,
                                            visibleTasks = visible,
                                            menuFor = menuFor,
                                            endFrames = endFrames,
                                            onPick = { nav.toTask(task.id) },
                                            onReschedule = { rescheduling.value = task },
                                        )
                                    }
                                }
                            }
                            // Added even for collapsed sections, this marker shares endFrames,
                            // dropSlot and drag with the rows.
                            item(key = "end-${section.id}") {
                                SectionEnd(
                                    section = section,
                                    endFrames = endFrames,
                                    dropSlot = dropSlot,
                                    drag = drag,
                                )
                            }
                        }
                    }
                }

                // Reached only while tasks are null, with loadError passed as the message.
                model.loadError != null -> item(key = "error") {
                    EmptyNote(
                        title = "Couldn't load tasks",
                        message = model.loadError,
                    )
                }

                else -> item(key = "skeleton") { TasksSkeleton() }
            }
        }
    }
}
