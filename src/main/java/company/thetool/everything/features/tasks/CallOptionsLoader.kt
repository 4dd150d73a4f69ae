package company.thetool.everything.features.tasks

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadCallOptions(
    task: TaskItem, phones: MutableState<List<TasksService.ContactPhone>>,
    dispositions: MutableState<List<TasksService.CallOption>>,
    purposes: MutableState<List<TasksService.CallOption>>,
) {
    // Both option lists start loading at once, so they run alongside the phone lookup below and
    // are awaited only after phones is set.
    val d = async { TasksService.dispositions() }
    val p = async { TasksService.purposes() }
    // Use the contact's phone rows, falling back to the contact's own phone when there
    // are none; without a contact, use the company's number.
    val contact = task.contact
    phones.value = if (contact != null) {
        TasksService.phones(contact.id).ifEmpty {
            contact.phone?.takeIf { it.isNotEmpty() }?.let {
                // A blank stored phone counts as absent, giving an empty list rather than an empty
                // number.
                listOf(TasksService.ContactPhone("fallback", it, "mobile", "valid", true, 0))
            } ?: emptyList()
        }
    } else {
        task.company?.phoneNumber?.takeIf { it.isNotEmpty() }?.let {
            listOf(TasksService.ContactPhone("company", it, "work", "valid", true, 0))
        } ?: emptyList()
    }
    // Phones update first; the dropdown lists arrive after both requests finish.
    dispositions.value = d.await()
    purposes.value = p.await()
}
