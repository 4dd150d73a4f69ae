/*
 * Renders one member or invite row as a card with an anchored row menu, sharing state with the
 * caller through MutableState holders. A long press sets the menu flag to true, dismissing the
 * panel sets it back to false, and a tap writes the row key into openMember. The scope, navigation
 * and removing state are handed on to UsersRowPanel, which supplies the menu content.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ToggleOff
import androidx.compose.material.icons.filled.ToggleOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.MenuItem
import company.thetool.everything.ui.kit.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Member/invite row card: a tap opens the member, a long press opens the row menu
 * (for managers, or for admins and owners on invites).
 */
@Composable
internal fun UsersRowMenuContent(
    canManage: Boolean,
    row: UsersRow,
    store: UsersStore,
    menu: MutableState<Boolean>,
    openMember: MutableState<String?>,
    scope: CoroutineScope,
    nav: AppNav,
    removing: MutableState<UsersRow?>,
) {
    Box {
        // Taps on invite rows do nothing, because only non-invite rows write their key into
        // openMember.
        Box(
            Modifier
                .background(Palette.card)
                .settingsPress(
                    onLongClick = if (!canManage && (!row.isInvite || !store.isAdminOrOwner)) {
                        // Null turns off the long press. For example, a non-manager long-pressing
                        // an invite while the store reports admin or owner gets the lambda, so the
                        // menu opens.
                        null
                    } else {
                        { menu.value = true }
                    },
                    onClick = {
                        if (!row.isInvite) openMember.value = row.key
                    },
                )
        ) {
            UsersRowView(row, store.subscriptionActive)
        }
        // The panel stays shown only while the menu flag is true.
        AnchoredPanel(expanded = menu.value, onDismiss = { menu.value = false }) {
            // The panel receives the same menu flag, so its actions can close the menu.
            with(UsersRowPanel(row, scope, menu, store, nav, removing)) { invoke() }
        }
    }
}
