/*
 * Offers a two-option role picker for a member row and starts a store update only when the role
 * actually changes.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.PickerOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Picking the current role does nothing; any other choice launches changeMemberRole in the
 * caller's scope with the separately passed id.
 */
@Composable
internal fun RowScope.MemberRoleSelect(row: UsersRow, scope: CoroutineScope, store: UsersStore, id: String) = SettingsSelect(
    options = listOf(
        PickerOption("admin", "Admin", UsersDot.role("admin")),
        PickerOption("member", "Member", UsersDot.role("member")),
    ),
    selection = row.role,
    label = "role",
) { next -> if (next != row.role) scope.launch { changeMemberRole(store, id, next) } }
