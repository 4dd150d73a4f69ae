/*
 * Renders the action menu for one users-list row as panel rows inside a column. Invite rows get
 * resend and cancel actions, while member rows get an activity link, a role toggle and removal.
 * Every action first closes the menu through the shared boolean state, then launches store work on
 * the given scope, navigates, or records the row as being removed.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PanelRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Row actions menu ────────────────────────

internal class UsersRowPanel(
    private val row: UsersRow,
    private val scope: CoroutineScope,
    private val menu: MutableState<Boolean>,
    private val store: UsersStore,
    private val nav: AppNav,
    private val removing: MutableState<UsersRow?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        if (row.isInvite) {
            // An invite row without an invitation id shows no actions at all.
            val inviteId = row.invitationId ?: return
            PanelRow("Resend invite", Icon.sendMail) {
                menu.value = false
                scope.launch { resendInviteAction(store, inviteId) }
            }
            PanelRow("Cancel invite", Icon.x, true) {
                menu.value = false
                scope.launch { cancelInviteAction(store, inviteId) }
            }
            // Stops invite rows from also getting the member actions below.
            return
        }
        // A non-invite row without a member id also renders an empty menu.
        val memberId = row.memberId ?: return
        val userId = row.userId
        if (userId != null) {
            PanelRow("View activity", Icon.barChart) {
                menu.value = false
                nav.open("/team-activity?user=$userId")
            }
        }
        // Any role other than exactly "member", such as "admin" or an unknown string, gets the
        // "Make member" action instead.
        if (row.role == "member") {
            PanelRow("Make admin", Icon.lock) {
                menu.value = false
                scope.launch { makeAdmin(store, memberId) }
            }
        } else {
            PanelRow("Make member", Icon.user) {
                menu.value = false
                scope.launch { store.changeRole(memberId, "member") }
            }
        }
        // Removal is not launched here; the row is only stored in the removing state.
        PanelRow("Remove", Icon.trash, true) {
            menu.value = false
            removing.value = row
        }
    }
}
