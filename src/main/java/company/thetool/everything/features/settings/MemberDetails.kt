/*
 * Renders a member's detail rows inside a column: role, optional seat, status, teams, manager,
 * department and join date, separated by dividers. Admins or owners get editable manager and
 * department controls when the row has a member id, while others see read-only values. The
 * department draft lives in the caller's departmentState, so it survives recomposition. Committing
 * the field or tapping a suggestion launches a store update on the given scope.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
internal fun ColumnScope.MemberDetails(
    row: UsersRow,
    store: UsersStore,
    scope: CoroutineScope,
    departmentState: MutableState<String>,
) {
    val id = row.memberId
    // Role editing also requires a non-owner, unlocked row, and the id check is what makes the
    // later id!! non-null.
    val canManageRole = store.isAdminOrOwner && row.role != "owner" && !row.locked && id != null
    if (canManageRole) {
        SettingsRow("Role") { MemberRoleSelect(row, scope, store, id!!) }
    } else {
        SettingsRow("Role") { MemberRoleBadge(row) }
    }
    // The seat row appears only while the subscription is active.
    if (store.subscriptionActive) {
        SettingsDivider()
        SettingsRow(
            label = "Seat",
            labelFontWeight = FontWeight.Medium,
        ) { MemberStatusText(row) }
    }
    SettingsDivider()
    SettingsRow("Status") { MemberSheetStatusDot(row) }
    SettingsDivider()
    // An empty team list shows "-"; for example, ["A","B"] shows "A, B".
    SettingsValueRow("Teams", row.teamNames.joinToString(", ").ifEmpty { "-" })
    SettingsDivider()
    if (store.isAdminOrOwner && id != null) {
        SettingsRow("Manager") { MemberSheetManagerPicker(store, row, scope, id) }
    } else {
        SettingsValueRow("Manager", row.managerName ?: "-")
    }
    SettingsDivider()
    if (store.isAdminOrOwner && id != null) {
        SettingsBlock(8.dp) {
            val departmentDraft = departmentState.value
            SettingsField(
                "Department",
                departmentDraft,
                onValueChange = { departmentState.value = it },
                placeholder = "Department",
            ) {
                // Blank input clears the department
                val value = departmentState.value.trim().ifEmpty { null }
                // This writes only when the trimmed value differs, so committing "Sales " against
                // a stored "Sales" sends nothing.
                if (value != row.department) scope.launch { store.setOrg(mapOf("memberId" to id, "department" to value)) }
            }
            // This hides the suggestion that already equals the current draft.
            val suggestions = store.departmentSuggestions.filter { it != departmentDraft }
            if (suggestions.isNotEmpty()) {
                SettingsFlow(horizontalGap = 6.dp) {
                    for (suggestion in suggestions) {
                        // Tapping a pill updates the visible draft at once and persists it
                        // separately through setDepartmentFromSuggestion.
                        SettingsPill(
                            "+ $suggestion",
                            onClick = {
                                departmentState.value = suggestion
                                scope.launch { setDepartmentFromSuggestion(store, id, suggestion) }
                            },
                        )
                    }
                }
            }
        }
    } else {
        SettingsValueRow("Department", row.department ?: "-")
    }
    SettingsDivider()
    // A null date shows "-"; otherwise the date is formatted as day/month/year in the device's
    // time zone.
    val joined = JsonNode.of(row.joinedAt).date
        ?.let { DateTimeFormatter.ofPattern("dd/MM/yyyy").format(it.atZone(ZoneId.systemDefault())) }
        ?: "-"
    SettingsValueRow("Joined", joined)
}
