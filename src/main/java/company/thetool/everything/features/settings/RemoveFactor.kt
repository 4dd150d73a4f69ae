/*
 * Deletes the primary factor by id, toasts the outcome and, only when the delete succeeds,
 * re-reads state into the passed holders through refresh.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/** Remove the authenticator factor, then re-read state. */
suspend fun removeFactor(
    primary: SJ,
    busy: MutableState<Boolean>,
    aal: MutableState<String>,
    verified: MutableState<List<SJ>>,
    hasPassword: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    busy.value = true
    try {
        GoTrue.send("DELETE", "/factors/${primary["id"].str}")
        SettingsToaster.success("Two-factor authentication removed")
        refresh(aal, verified, hasPassword, loading)
    } catch (e: Exception) {
        SettingsToaster.error("Could not remove it")
    }
    // Cleared after the catch, so busy drops on both success and failure.
    busy.value = false
}
