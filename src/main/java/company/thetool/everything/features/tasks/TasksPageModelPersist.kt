package company.thetool.everything.features.tasks

import java.time.Instant
import company.thetool.everything.features.tasks.reschedule as rescheduleWrite
import company.thetool.everything.features.tasks.setStatus as setStatusWrite

// The service writes behind TasksPageModel's optimistic changes. The model's own members share
// the write extensions' names, so these reach the extensions (the aliases skip the members).

internal suspend fun persistStatus(task: TaskItem, status: String, quiet: Boolean, model: TasksPageModel) =
    model.setStatusWrite(task, status, quiet)

internal suspend fun persistReschedule(task: TaskItem, to: Instant, model: TasksPageModel) =
    model.rescheduleWrite(task, to)

internal suspend fun persistDelete(ids: Set<String>, model: TasksPageModel) = model.delete(ids)

internal suspend fun persistBulkReassign(ids: Set<String>, to: String, model: TasksPageModel) =
    model.bulkReassign(ids, to)

internal suspend fun persistBulkReschedule(ids: Set<String>, to: Instant, model: TasksPageModel) =
    model.bulkReschedule(ids, to)

internal suspend fun persistPlace(changed: List<TaskItem>, moved: TaskItem, due: Instant?, model: TasksPageModel) =
    model.place(changed, moved, due)
