/*
 * Shows a Disconnect button whose click only sets confirmDisconnect to true, so it never
 * disconnects by itself; disconnecting.value is passed through to the button.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Asks for confirmation before disconnecting.
@Composable
internal fun PostHogDisconnectButton(
    disconnecting: MutableState<Boolean>,
    confirmDisconnect: MutableState<Boolean>,
) {
    QuietButton(
        "Disconnect",
        SettingsIconSet.unplug,
        disconnecting.value,
        onClick = { confirmDisconnect.value = true },
    )
}
