package company.thetool.everything.features.sequences

/**
 * Loads the open tasks and keeps those whose contact id is one of [contactIds]. If none
 * match, a toast says so; otherwise the selection is cleared (bulk variant) and the task
 * list is opened.
 */
internal suspend fun SeqDetailModel.runExecuteTasks(
    contactIds: List<String>,
    clearSelection: Boolean,
    open: (String) -> Unit,
) {
    // Any failure while loading or filtering ends in the error toast; the bulk flag picks the
    // wording.
    try {
        // Tasks may carry the contact id under either key spelling.
        val idSet = contactIds.toSet()
        val tasks = SeqService.openTasks()
        val matching = tasks.filter { task ->
            val taskContact = task["contact_id"].text ?: task["contactId"].text
            idSet.contains(taskContact)
        }
        // Singular wording only for the per-person action; the bulk path always says "selected
        // people".
        if (matching.isEmpty()) {
            SeqToasts.show(
                if (contactIds.size == 1 && !clearSelection) "No open task found for this person"
                else "No open tasks found for selected people",
            )
            return
        }
        // Selection is cleared only when something matched, so after a miss the user can retry
        // with the same people.
        if (clearSelection) selection = emptySet()
        open("/tasks")
    } catch (e: Exception) {
        SeqToasts.show(
            if (clearSelection) "Failed to load tasks for selected people" else "Failed to load task",
            true,
        )
    }
}
