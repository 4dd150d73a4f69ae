/*
 * Saves the team sheet's name, description and member selection through the store. It raises the
 * saving flag while the store call runs, closes the sheet only when the store reports success, and
 * then clears the flag.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun saveTeamSheet(
    store: UsersStore,
    team: UsersTeam?,
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
    memberIds: MutableState<Set<String>>,
    name: MutableState<String>,
    description: MutableState<String>,
) {
    saving.value = true
    // Preserve current member order, drop removed members, append newly added.
    val current = store.members.map { it.userId }
    // With stored members [a, b, c] and selection {c, x, a}, the first part keeps [a, c] in stored
    // order and the second appends x, giving [a, c, x].
    val ordered = current.filter { it in memberIds.value } +
        memberIds.value.filter { id -> store.members.none { it.userId == id } }
    val ok = store.saveTeam(team?.id, name.value, description.value, ordered)
    if (ok) onDismiss()
    // Reached after both a failed and a successful save, so the sheet can be submitted again.
    saving.value = false
}
