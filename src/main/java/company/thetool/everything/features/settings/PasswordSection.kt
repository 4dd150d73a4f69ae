/*
 * Checks both fields inside the click handler and launches the network work on uiScope only after
 * they pass, so invalid input never sends a request. The coroutine sets savingPassword so the
 * button shows as busy, updates the password, then tries to end the other sessions. A failure in
 * that second step gets its own message and does not undo the change.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// "Change password" block: sets the new password, then signs out every other session.
@Composable
internal fun ColumnScope.PasswordSection(
    minLength: Int,
    uiScope: CoroutineScope,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    savingPassword: MutableState<Boolean>,
) {
    SettingsBlock(gap = 10.dp) {
        SecurityHeading(SG.keyRound, "Change password")
        SettingsField(null, password.value, { password.value = it }, "New password", secure = true)
        SettingsField(null, confirmPassword.value, { confirmPassword.value = it }, "Confirm new password", secure = true)
        SettingsNote("At least $minLength characters. Changing it signs you out on every other device.", 12)
        SettingsButton(
            "Change password", onClick = {
                when {
                    // Length is checked first: with minLength 8, "abc" and "abd" get the length
                    // error, not the mismatch message.
                    password.value.length < minLength -> SettingsToaster.error("Use at least $minLength characters")
                    password.value != confirmPassword.value -> SettingsToaster.error("The passwords do not match")
                    else -> uiScope.launch {
                        savingPassword.value = true
                        try {
                            // If this update throws, control goes straight to the catch, so the
                            // other-session logout is never tried and both fields keep their text.
                            GoTrue.send("PUT", "/user", mapOf("password" to password.value))
                            // Sign out every OTHER session as well.
                            val signedOutOthers = runCatching { GoTrue.send("POST", "/logout?scope=others") }.isSuccess
                            // Fields are cleared only once the update succeeds, so after a failed
                            // update the typed values stay for a retry.
                            password.value = ""
                            confirmPassword.value = ""
                            // A failed logout still means the password did change, so it gets its
                            // own error instead of the generic one in the catch.
                            if (signedOutOthers) SettingsToaster.success("Password changed. Other devices were signed out.")
                            else SettingsToaster.error("Password changed, but other devices could not be signed out")
                        } catch (_: Exception) {
                            SettingsToaster.error("Could not change the password")
                        }
                        // Runs after either the success path or the caught exception, so the
                        // button leaves its busy state in both cases.
                        savingPassword.value = false
                    }
                }
            }, busy = savingPassword.value
        )
    }
}
