/*
 * Shows the settings top-row buttons only to admins and owners, and renders nothing for anyone
 * else. The Activity button routes to the team activity path through the app navigator. The other
 * button sets the caller-owned inviteOpen state to true, so the caller decides when to show the
 * invite form.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav

/**
 * Top-row buttons: "Activity" (admin/owner — opens the team activity log) and
 * "+ User" (admin/owner — opens the invite form).
 */
@Composable
internal fun UsersInviteButtons(
    store: UsersStore,
    nav: AppNav,
    inviteOpen: MutableState<Boolean>,
) {
    if (store.isAdminOrOwner()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The Outline kind sets Activity apart from the invite button, which uses the default
            // kind.
            SettingsButton("Activity", SG.activity,
                kind = SettingsButtonKind.Outline,
                onClick = { nav.open("/team-activity") })
            // This only opens the form, and resetting the flag is left to whoever reads
            // inviteOpen.
            SettingsButton("+ User", onClick = { inviteOpen.value = true })
        }
    }
}
