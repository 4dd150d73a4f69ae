package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/**
 * POST /logout?scope=others. Ends every session except the current one, keeping
 * [signingOutOthers] set while the request runs and reporting the outcome in a toast.
 */
internal suspend fun signOutOtherDevices(signingOutOthers: MutableState<Boolean>) {
    signingOutOthers.value = true
    try {
        GoTrue.send("POST", "/logout?scope=others")
        SettingsToaster.success("Signed out of all other devices")
    } catch (_: Exception) {
        SettingsToaster.error("Could not sign out other devices")
    }
    // Outside the try/catch, so the flag clears after both success and failure.
    signingOutOthers.value = false
}
