/*
 * Shows the other-devices settings block with a heading, a note and an outline button. A click
 * sends no request here: it only sets confirmSignOut to true, while signingOutOthers is only read
 * to show the button as busy.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Icon

@Composable
internal fun ColumnScope.OtherDevicesSection(
    signingOutOthers: MutableState<Boolean>,
    confirmSignOut: MutableState<Boolean>,
) {
    SettingsBlock(gap = 10.dp) {
        SecurityHeading(Icon.signOut.asset, "Other devices")
        SettingsNote("End every session except this one: other browsers, phones and the desktop app will need to sign in again.")
        SettingsButton(
            "Sign out of all other devices",
            kind = SettingsButtonKind.Outline,
            busy = signingOutOthers.value,
            onClick = { confirmSignOut.value = true }
        )
    }
}
