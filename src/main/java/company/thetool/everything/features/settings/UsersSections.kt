/*
 * Builds three settings sections from a UsersStore: members, pending join requests and teams.
 * MembersContent adapts plain callbacks into MutableState objects via ForwardState, so that
 * UsersSettingsBody, which takes states, can report invites, opened members and removals upward.
 * JoinRequestsContent and TeamsContent read their lists from the store on each composition and
 * show actions only when store.isAdminOrOwner() is true. The swipeOpen state is handed to each
 * SwipeRow together with that row's id.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SwipeAction
import company.thetool.everything.ui.kit.SwipeRow
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A state whose writes also go to [write], so a state-taking body can report to plain callbacks. */
private class ForwardState<T>(initial: T, private val write: (T) -> Unit) : MutableState<T> {
    /**
     * Every write stores the value first and then calls write with it, even when the new value
     * equals the old one; reads never call write.
     */
    override var value: T = initial
        set(v) { field = v; write(v) }
    override fun component1(): T = value
    /**
     * The setter from destructuring assigns through value, so it forwards to write as well.
     */
    override fun component2(): (T) -> Unit = { value = it }
}

/** The Members section: toolbar, member and invitation rows; opening, inviting and removing go to the callbacks. */
@Composable
internal fun ColumnScope.MembersContent(
    store: UsersStore,
    nav: AppNav,
    swipeOpen: MutableState<String?>,
    scope: CoroutineScope,
    onInvite: () -> Unit,
    onOpen: (String) -> Unit,
    onRemove: (UsersRow) -> Unit,
) {
    // remember has no keys, so each ForwardState and its lambda are kept from the first
    // composition, along with the onInvite, onOpen and onRemove captured then. Only writes of true
    // reach onInvite, while false is stored silently.
    val inviteOpen = remember { ForwardState(false) { if (it) onInvite() } }
    // Writing null clears the state without calling onOpen, and a non-null member id is passed on.
    val openMember = remember { ForwardState<String?>(null) { it?.let(onOpen) } }
    val removing = remember { ForwardState<UsersRow?>(null) { it?.let(onRemove) } }
    UsersSettingsBody(store, nav, inviteOpen, swipeOpen, scope, openMember, removing)
}

/** Pending join requests, each with Approve and Reject. */
@Composable
internal fun JoinRequestsContent(store: UsersStore, scope: CoroutineScope) {
    SettingsCard {
        // Dividers go between rows only, so a single request shows none.
        store.joinRequests.forEachIndexed { i, r ->
            if (i > 0) SettingsDivider()
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // When full_name has no text, the email becomes the headline and the caption
                    // on the next line is skipped.
                    Text(r["full_name"].text ?: r["email"].str, style = Type.sans(15.sp, color = Palette.ink), maxLines = 1)
                    r["full_name"].text?.let { Text(r["email"].str, style = Type.caption, maxLines = 1) }
                }
                // Other users see the request without any buttons.
                if (store.isAdminOrOwner()) {
                    // Both actions run as coroutines in the given scope, so the click returns at
                    // once.
                    SettingsButton("Reject", kind = SettingsButtonKind.Outline, onClick = { scope.launch { rejectUserRequest(store, r) } })
                    SettingsButton("Approve", onClick = { scope.launch { approveUserRequest(store, r) } })
                }
            }
        }
    }
}

/**
 * The Teams section: one row per team (name, description, member count). A tap edits the team, a
 * swipe deletes it (admins and owners); "+ Team" opens the editor for a new team.
 */
@Composable
internal fun TeamsContent(
    store: UsersStore,
    onEdit: (Pair<UsersTeam?, Int>) -> Unit,
    swipeOpen: MutableState<String?>,
    onDelete: (UsersTeam) -> Unit,
) {
    // Read once per composition, this flag gates the + Team button, tap-to-edit and
    // swipe-to-delete.
    val admin = store.isAdminOrOwner()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (admin) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // A null team with index -1 marks a new team, while existing teams pass their list
                // index, for example the third team passes 2.
                SettingsButton("+ Team", onClick = { onEdit(null to -1) })
            }
        }
        SettingsCard {
            // The empty message waits for teamsLoaded, so an empty list before loading shows
            // nothing at all.
            if (store.teamsLoaded && store.teams.isEmpty()) {
                Text("No teams yet", Modifier.fillMaxWidth().padding(16.dp), style = Type.sans(12.sp, color = Palette.secondary))
            }
            store.teams.forEachIndexed { i, team ->
                if (i > 0) SettingsDivider()
                // Keying on team.id keeps each row's swipe and press state with its team when the
                // list changes order.
                key(team.id) {
                    val row: @Composable () -> Unit = {
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 52.dp).background(Palette.card)
                                .settingsPress(enabled = admin) { onEdit(team to i) }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(team.name, style = Type.sans(15.sp, color = Palette.ink), maxLines = 1)
                                team.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = Type.caption, maxLines = 1) }
                            }
                            val n = team.memberIds.size
                            // The count is memberIds.size: 1 gives "1 member", and 0 or 3 give "0
                            // members" or "3 members".
                            Text(if (n == 1) "1 member" else "$n members", style = Type.sans(12.sp, color = Palette.secondary))
                        }
                    }
                    if (admin) {
                        // The row id is prefixed with "team-", and that string is what is compared
                        // through swipeOpen.
                        SwipeRow(
                            id = "team-${team.id}",
                            openId = swipeOpen,
                            trailing = SwipeAction(Icon.trash, "Delete", Palette.danger, destructive = true) { onDelete(team) },
                            content = row,
                        )
                    } else {
                        // Without the admin flag the row has pressing disabled and no swipe, so it
                        // is read-only.
                        row()
                    }
                }
            }
        }
    }
}
