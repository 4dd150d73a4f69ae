/*
 * Creates a named disposition, appends the returned option to the list state and selects its id.
 */
package company.thetool.everything.features.tasks

import androidx.compose.runtime.MutableState

internal suspend fun addDispositionOption(
    name: String, dispositions: MutableState<List<TasksService.CallOption>>,
    disposition: MutableState<String>,
) {
    // On null, neither state changes.
    TasksService.addDisposition(name)?.let {
        dispositions.value = dispositions.value + it
        disposition.value = it.id
    }
}
