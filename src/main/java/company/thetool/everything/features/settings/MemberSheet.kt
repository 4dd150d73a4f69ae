/*
 * Renders a bottom sheet with one member's details, reading that member's row from UsersStore by
 * key on every recomposition. The details section and the management section get the same store,
 * navigation handle and coroutine scope. Work they launch therefore acts on one store and is
 * cancelled when the sheet leaves composition.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type

// Sheet for one member: looks up the selected user (nothing is shown if the key is
// no longer in the list), shows a header with avatar, name and email, then the
// settings sections for that user. The management section only appears when the
// current user may manage this member.
@Composable
internal fun MemberSheet(
    store: UsersStore, key: String, onRemove: (UsersRow) -> Unit, onDismiss: () -> Unit,
) {
    val nav = LocalNav.current
    // The scope is tied to this composable, so coroutines launched through it by either section
    // stop once the sheet is dismissed.
    val scope = rememberCoroutineScope()
    // The match is a linear scan of store.rows, and the first row with this key wins. Because the
    // scan runs on each recomposition, removing the row from the store drops the whole sheet.
    val row = store.rows.firstOrNull { it.key == key } ?: return
    // This is seeded once from the row, with null becoming an empty string. It is handed to
    // MemberDetails so edits persist across recompositions.
    val department = remember { mutableStateOf(row.department ?: "") }
    // All three checks must pass. For example, an admin opening an owner's sheet gets false, and
    // so does anyone opening their own row.
    val canManage = store.isAdminOrOwner && row.role != "owner" && !row.isSelf
    StandardSheet(onDismiss = onDismiss) {
        SheetHeader(row.name, onDismiss)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 40.dp)) {
            Row(Modifier.padding(horizontal = 20.dp).padding(top = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The name goes to Avatar only when it differs from the email. A row whose name
                // and email are both the same address passes null.
                Avatar(name = if (row.name == row.email) null else row.name,
                    src = row.avatar, size = 52.dp)
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(row.name, maxLines = 1,
                            style = Type.sans(18.sp, FontWeight.SemiBold, Palette.ink))
                        if (row.locked) IconView(Icon.lock, size = 13.dp, tint = Palette.secondary)
                        if (row.isSelf) Text("(you)",
                            style = Type.sans(12.sp, color = Palette.tertiary))
                    }
                    Text(row.email, maxLines = 1, style = Type.secondary)
                }
            }

            SettingsSection {
                MemberDetails(row, store, scope, department)
            }

            if (canManage) {
                SettingsSection {
                    // MemberSheetContent returns a function, which is invoked at once with the
                    // SettingsSection receiver.
                    MemberSheetContent(row, onDismiss, nav, scope, store, onRemove)(this)
                }
            }
        }
    }
}
