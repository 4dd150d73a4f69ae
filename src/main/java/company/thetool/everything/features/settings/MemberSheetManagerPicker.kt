/*
 * Renders a manager dropdown for one member. The options are a blank "No manager" entry plus every
 * other member who is not locked. Picking one launches setManager in the given scope.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.PickerOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.MemberSheetManagerPicker(
  store: UsersStore,
  row: UsersRow,
  scope: CoroutineScope,
  id: String,
) {
  val options = buildList {
    // The empty id matches an unset reportsTo through orEmpty, and setManager turns it back into
    // null.
    add(PickerOption("", "No manager"))
    store.members.filter { it.userId != row.userId && !it.locked }.forEach { add(PickerOption(it.userId, it.name, avatar = it.avatar, showAvatar = true, subtitle = if (it.fullName != null) it.email else null)) }
  }
  SettingsSelect(
    options = options,
    selection = row.reportsTo.orEmpty(),
    placeholder = "No manager",
    label = "manager",
    onSelect = { v -> scope.launch { setManager(store, id, v) } },
  )
}
