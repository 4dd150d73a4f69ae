/*
 * Shows a searchable, sortable list of members from a PermissionsStore inside a rounded card. The
 * search text, the picker's open flag, the sort column and the sort direction all come in as
 * parameters, and changes go back out through callbacks, so nothing changes until the caller
 * passes the new values back in. Each row's role change starts assignMemberToProfile on the
 * caller's coroutine scope, and an overrides tap is handed to onOpenOverrides.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.KitType
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.WebColors
import company.thetool.everything.ui.kit.webCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.PermissionsSettingsSectionContent(
    store: PermissionsStore,
    memberSearch: String,
    onMemberSearchChange: (String) -> Unit,
    sortOpen: Boolean,
    onSortOpenChange: (Boolean) -> Unit,
    sortColumn: String,
    onSortColumnChange: (String) -> Unit,
    sortAscending: Boolean,
    onSortAscendingChange: (Boolean) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    onOpenOverrides: (PermissionsMember) -> Unit,
) {
    // The query is trimmed and lowercased once, so a blank or spaces-only search matches every
    // member, and "  Ann " matches the name "Joanna".
    val q = memberSearch.trim().lowercase()
    // A null fullName counts as empty, so only the email can match that member.
    val filtered = store.members.filter { m ->
        q.isEmpty() ||
            (m.fullName ?: "").lowercase().contains(q) ||
            m.email.lowercase().contains(q)
    }
    // A new state holding sortColumn is built on every recomposition. Descending order comes from
    // reversing the ascending result, so members that compare equal also swap places.
    val sorted = filtered.sortedWith(MemberSortComparator(store, mutableStateOf<String?>(sortColumn))).let { if (sortAscending) it else it.reversed() }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PermSearch("Search members…", memberSearch, onMemberSearchChange, Modifier.weight(1f))
            Box {
                // This button only opens the picker; closing it is left to onDismissRequest.
                ToolbarIcon(Icon.sort.asset, false, "Sort") { onSortOpenChange(true) }
                GlassPicker(
                    open = sortOpen,
                    onDismissRequest = { onSortOpenChange(false) },
                    options = listOf(
                        "member" to "Member",
                        "role" to "Role",
                        "profile" to "Permission profile",
                    ).map { (id, label) ->
                        PickerOption(
                            id,
                            label,
                            trailingIcon = if (sortColumn == id) {
                                // Only the active column shows a chevron, which points the way the
                                // current direction runs.
                                if (sortAscending) Icon.chevronUp else Icon.chevronDown
                            } else {
                                null
                            },
                        )
                    },
                    selectedIds = setOf(sortColumn),
                    mode = "column",
                    onSelect = { o ->
                        if (sortColumn == o.id) {
                            // Picking the active column again flips the direction. For example,
                            // Role ascending becomes Role descending.
                            onSortAscendingChange(!sortAscending)
                        } else {
                            // Picking another column switches to it and always restarts at
                            // ascending.
                            onSortColumnChange(o.id)
                            onSortAscendingChange(true)
                        }
                    },
                )
            }
        }

        // Rounded card that clips the member rows.
        Column(
            modifier = Modifier.webCard(0.dp).clip(ContinuousShape(20.dp)),
            verticalArrangement = Arrangement.Top,
        ) {
            // When the filter leaves nothing, this block is shown and the loop below draws no
            // rows.
            if (sorted.isEmpty()) {
                SettingsBlock { Text("No members found.", style = KitType.bodySmall, color = WebColors.Grey500) }
            }
            sorted.forEachIndexed { index, member ->
                if (index > 0) SettingsDivider(0.dp)
                MemberRow(
                    member = member,
                    profiles = store.profiles,
                    overrideCount = store.overrideCount(member.userId),
                    onRoleChange = { role ->
                        scope.launch { assignMemberToProfile(store, member, role) }
                    },
                    onOverridesClick = { onOpenOverrides(member) },
                )
            }
        }
    }
}
