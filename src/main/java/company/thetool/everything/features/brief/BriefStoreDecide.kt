package company.thetool.everything.features.brief

import company.thetool.everything.ui.kit.Haptic

/** Applies the backend's verdict in place, or rolls back + toasts. */
internal suspend fun BriefStore.decideAction(briefId: String, action: BriefAction, approve: Boolean, optimistic: String) {
    try {
        val r = BriefService.decide(briefId, action.id, approve)
        // A reply without ok counts as success, which clears any earlier error.
        val ok = r.ok ?: true
        // A reply without state keeps the optimistic value.
        setAction(action.id) { it.copy(state = r.state ?: optimistic, error = if (ok) null else r.message) }
        // Only a failed approval warns and toasts; a failed rejection just stores the message on
        // the action.
        if (approve && !ok) {
            Haptic.warning()
            show(r.message ?: "Could not apply that")
        }
    } catch (_: Exception) {
        // Restore the action's state and error from before the call.
        Haptic.warning()
        setAction(action.id) { it.copy(state = action.state, error = action.error) }
        show("Could not apply that")
    }
}
