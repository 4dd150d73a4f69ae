/*
 * Builds the option list for the usage scope picker and publishes it. Everyone comes first, then
 * one option per team, then one option per workspace member. Teams and members are fetched
 * concurrently in the given scope.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PickerOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun loadUsageOptions(
    scope: CoroutineScope,
    scopeOptions: MutableState<List<PickerOption>>,
) {
    // Both fetches start before either one is awaited, so they overlap.
    val membersD = scope.async(block = usageMembersBlock())
    val teamsD = scope.async(block = usageTeamsBlock())
    val out = mutableListOf(everyone)
    teamsD.await()?.array?.forEach { team ->
        val id = team["id"].text ?: return@forEach
        out += PickerOption("team:$id", team["name"].str, icon = Icon.users)
    }
    membersD.await()?.get("members")?.array?.forEach { t ->
        val uid = t["user_id"].text ?: return@forEach
        val prof = t["profile"]
        // A profile with only an email shows that email, and one with neither shows "Member".
        val name = prof["full_name"].text ?: prof["email"].text ?: "Member"
        out += PickerOption("user:$uid", name, avatarUrl = prof["avatar_url"].text, showAvatar = true)
    }
    // The list is assigned once, after it is fully built, so observers never see a partial list.
    scopeOptions.value = out
}

/** The first option of the usage scope picker: the whole workspace. */
private val everyone = PickerOption("all", "Everyone", icon = Icon.users)

private fun usageMembersBlock(): suspend CoroutineScope.() -> SJ? = { fetchWorkspaceMembers() }

private fun usageTeamsBlock(): suspend CoroutineScope.() -> SJ? = { fetchTeams() }
