package company.thetool.everything.features.brief

import company.thetool.everything.ui.kit.Haptic

/** Persists the todo state; on failure sets that todo back to [before]
 *  and toasts. */
internal suspend fun BriefStore.setTodoState(
    briefId: String,
    id: String,
    state: BriefTodoState,
    before: BriefTodoState,
) {
    try {
        // Success changes nothing locally.
        BriefService.setTodoState(briefId, id, state)
    } catch (_: Exception) {
        Haptic.warning()
        mutatePayload { p -> p.copy(todos = p.todos.map { if (it.id == id) it.copy(state = before) else it }) }
        show("Could not save that")
    }
}
