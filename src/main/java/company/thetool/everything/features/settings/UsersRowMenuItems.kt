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

@Composable
private fun UsersRowMenuItems(row: UsersRow, store: UsersStore, scope: CoroutineScope, nav: AppNav, menu: MutableState<Boolean>, removing: MutableState<UsersRow?>) {
    Column(modifier = Modifier.widthIn(min = 220.dp, max = 320.dp).padding(vertical = 4.dp)) {
        // The lambda is invoked at once, so currentUserId() is read again on every recomposition.
        val isSelf = row.userId == {
            currentUserId()
        }()
        val self_ = isSelf
        val isInvite = row.isInvite
        // The role is lowercased first, so "Possessed" in any casing counts.
        val isPossessed = row.role.lowercase() == "possessed"
        // A null id means the row has no screen grant, which selects the Grant item instead of
        // Remove.
        val grantId = {
            screenGrant(row)?.id
        }()

        // Screen access: toggle the screen grant in place.
        if (grantId != null) {
            MenuItem(
                icon = Icons.Filled.ToggleOn,
                label = "Remove screen access",
                onClick = {
                    menu.value = false
                    if (isInvite) {
                        // Invites call the store directly inside the click, while members go
                        // through scope.launch.
                        store.run {
                            revokeGrant(grantId)
                        }
                    } else {
                        scope.launch {
                            store.revokeGrant(grantId)
                        }
                    }
                },
            )
        } else {
            MenuItem(
                icon = Icons.Filled.ToggleOff,
                label = "Grant screen access",
                onClick = {
                    menu.value = false
                    if (isInvite) {
                        store.run {
                            grantScreen(row)
                        }
                    } else {
                        scope.launch {
                            store.grantScreen(row)
                        }
                    }
                },
            )
        }

        // Purge is not offered for yourself, for invites or for possessed members.
        MenuItem(
            icon = Icons.Filled.DeleteSweep,
            label = "Purge content…",
            enabled = !self_ && !isInvite && !isPossessed,
            danger = true,
            onClick = {
                menu.value = false
                scope.launch {
                    // Nothing is purged until the confirm step is passed by typing "DELETE".
                    store.emitTypedConfirm(
                        title = "Delete everything you own in this family?",
                        message = "Deletes everything ${row.displayName} owns in this family — " +
                            "screens, content, links and files. Their account, membership and " +
                            "screen access are untouched.",
                        confirmWord = "DELETE",
                        busyMessage = "Deleting…",
                    ) { store.purgeForArm() }
                }
            },
        )
        // This only records the row in removing, and the caller is expected to confirm and act on
        // it. It is disabled for the user's own row.
        MenuItem(
            icon = Icons.Filled.RemoveCircleOutline,
            label = if (isInvite) "Revoke invite…" else "Remove from family…",
            enabled = !self_,
            danger = true,
            onClick = {
                menu.value = false
                removing.value = row
            },
        )
        MenuItem(
            icon = Icons.Filled.Shield,
            label = "Possess…",
            enabled = !self_ && !isInvite,
            onClick = {
                menu.value = false
                nav.openPossess(row)
            },
        )
        // Unlike the other items, this one is enabled for every row, including the user's own and
        // invites.
        MenuItem(
            icon = Icons.Filled.AutoAwesome,
            label = "Spark summary…",
            onClick = {
                menu.value = false
                nav.openSpark(row)
            },
        )
        // This item is left out entirely, not just disabled, unless the row is someone else's
        // possessed membership.
        if (isPossessed && !self_ && !isInvite) MenuItem(
            icon = Icons.Filled.LockOpen,
            label = "Release…",
            danger = true,
            onClick = {
                menu.value = false
                scope.launch {
                    store.emitConfirm(
                        title = "Release the possession?",
                        message = "The possession is lifted immediately so monitoring itself ends.",
                    ) { store.release(row) }
                }
            },
        )
    }
}
