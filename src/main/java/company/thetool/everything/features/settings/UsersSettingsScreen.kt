/*
 * Builds the workspace users settings page from one UsersStore, which is loaded once and then read
 * by the members, join requests, teams and working days sections. Each sheet or confirmation
 * dialog has its own local state value. Callbacks from the sections set that value to open the
 * sheet or dialog, and the sheet or dialog resets it on dismiss. Member removal and team deletion
 * run on the screen's coroutine scope after their dialog state is cleared.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import company.thetool.everything.nav.LocalNav
import kotlinx.coroutines.launch

@Composable
fun UsersSettingsScreen(anchor: String?) {
  val nav = LocalNav.current
  val scope = rememberCoroutineScope()
  // Remembered so recompositions keep the same store and its loaded data.
  val store = remember { UsersStore() }

  var inviteOpen by remember { mutableStateOf(false) }
  var openMember by remember { mutableStateOf<String?>(null) }
  // Only the team is used when this is destructured below, and the Int is ignored.
  var teamEditor by remember { mutableStateOf<Pair<UsersTeam?, Int>?>(null) }
  var removing by remember { mutableStateOf<UsersRow?>(null) }
  var deletingTeam by remember { mutableStateOf<UsersTeam?>(null) }
  // Kept as a MutableState object rather than delegated, so both MembersContent and TeamsContent
  // get the same holder of the open row id.
  val swipeOpen = remember { mutableStateOf<String?>(null) }

  // The Unit key means the load runs when the screen enters composition, not on each
  // recomposition.
  LaunchedEffect(Unit) { store.load() }

  SettingsPage("Users", anchor) {
    SettingsSection("Members", "People who can sign in to this workspace. Members with an active seat have full access.", "members", true) {
      MembersContent(
        store, nav, swipeOpen, scope,
        onInvite = { inviteOpen = true },
        onOpen = { openMember = it },
        onRemove = { removing = it },
      )
    }

    // The title counts requests, so three pending requests show "Join requests (3)".
    if (store.joinRequests.isNotEmpty()) {
      SettingsSeparator()
      SettingsSection(
        "Join requests (${store.joinRequests.size})",
        "These users signed up with an email matching your workspace domain.",
        "join-requests",
        true,
      ) {
        JoinRequestsContent(store, scope)
      }
    }

    SettingsSeparator()
    SettingsSection("Teams", "Group people for goals and reporting. Create a team to assign members.", "teams", true) {
      TeamsContent(store, { teamEditor = it }, swipeOpen, { deletingTeam = it })
    }

    SettingsSeparator()
    SettingsSection("Working days", "Used for scheduling, capacity, and goal pacing.", "working-days", true) {
      WorkingDays(store)
    }
  }

  // Invite sheet.
  if (inviteOpen) {
    // Reloading after an invite brings the new member into the store's lists.
    InviteSheet(
      onInvited = { scope.launch { store.load() } },
      onDismiss = { inviteOpen = false },
    )
  }

  // Member sheet.
  openMember?.let { id ->
    MemberSheet(
      store, id,
      { row -> openMember = null; removing = row },
      { openMember = null },
    )
  }

  // Team editor.
  teamEditor?.let { (team, _) ->
    TeamSheet(store, team) { teamEditor = null }
  }

  // Remove member confirm.
  SettingsAlert(
    visible = removing != null,
    title = "Remove ${removing?.name ?: ""}?",
    primaryLabel = "Remove",
    onDismiss = { removing = null },
    onPrimary = {
      val id = removing?.memberId
      removing = null
      if (id != null) scope.launch {
        // The id was read before removing was set to null. runCatching keeps an exception from
        // escaping the launched coroutine.
        runCatching { store.removeMember(id) }
      }
    },
  )

  // Delete team confirm.
  SettingsAlert(
    visible = deletingTeam != null,
    title = "Delete team \"${deletingTeam?.name ?: ""}\"?",
    onDismiss = { deletingTeam = null },
    onPrimary = {
      val id = deletingTeam?.id
      deletingTeam = null
      if (id != null) scope.launch {
        // The same pattern applies here: the team id is captured before deletingTeam is cleared.
        runCatching { deleteTeamAction(store, id) }
      }
    },
  )
}
