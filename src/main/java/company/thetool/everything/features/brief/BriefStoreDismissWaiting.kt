package company.thetool.everything.features.brief

import company.thetool.everything.ui.kit.Haptic

/** Dismisses the conversation on the server; on failure restores the
 *  earlier waiting list and toasts. */
internal suspend fun BriefStore.dismissWaitingConversation(
    convo: WaitingConversation,
    before: List<WaitingConversation>,
) {
    try {
        BriefService.dismissWaiting(convo)
        show("Dismissed until they write again")
    } catch (_: Exception) {
        Haptic.warning()
        // Replaces the whole list, so any change made to it during the call is lost.
        waiting = before
        show("Could not dismiss it")
    }
}
