/*
 * Adds the selected contact ids to a sequence through SeqService. On success it gives haptic
 * feedback, then calls onEnrolled before onDismiss. On any caught Exception it stores a message in
 * failure instead.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic

internal suspend fun enrollPeople(
    sequenceId: String,
    clean: Map<String, Map<String, String>>,
    onEnrolled: () -> Unit,
    onDismiss: () -> Unit,
    selected: MutableState<List<String>>,
    failure: MutableState<String?>,
    enrolling: MutableState<Boolean>
) {
    try {
        SeqService.enroll(sequenceId, selected.value, clean)
        Haptic.success()
        onEnrolled()
        onDismiss()
    } catch (e: Exception) {
        failure.value = e.seqMessage("Failed to add people")
        Haptic.warning()
    }
    // This is reached after both the success and the caught-failure paths, so the busy flag clears
    // either way.
    enrolling.value = false
}
