/*
 * Creates a named purpose, appends the returned option to the list state and selects its id.
 */
package company.thetool.everything.features.tasks

import androidx.compose.runtime.MutableState

internal suspend fun addPurposeOption(
    name: String, purposes: MutableState<List<TasksService.CallOption>>,
    purpose: MutableState<String>,
) {
    // On null, neither state changes.
    TasksService.addPurpose(name)?.let {
        purposes.value = purposes.value + it
        purpose.value = it.id
    }
}
