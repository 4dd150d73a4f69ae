/*
 * Renders the action list for one team row, showing only the actions its ids allow. A userId adds
 * an activity link, and a memberId adds a role toggle and a remove entry. A row with neither
 * renders nothing. Navigation, role changes and removal go through the navigator, store and
 * callback passed in by the caller.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MemberSheetContent(
    private val row: UsersRow,
    private val onDismiss: () -> Unit,
    private val nav: AppNav,
    private val scope: CoroutineScope,
    private val store: UsersStore,
    private val onRemove: (UsersRow) -> Unit,
) {
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        row.userId?.let { userId ->
            SettingsLinkRow(
                "View activity",
                icon = SG.activity,
            ) {
                // Dismisses before navigating. For example, user id 42 opens
                // /team-activity?user=42.
                onDismiss()
                nav.open("/team-activity?user=$userId")
            }
            SettingsDivider(indent = 52.dp)
        }
        row.memberId?.let { memberId ->
            // Offer the opposite of the member's current role
            if (row.role == "member") {
                SettingsLinkRow("Make admin", icon = SG.shieldCheck) {
                    // The call runs on the caller's scope without being awaited, and the sheet
                    // stays open while it runs.
                    scope.launch { store.makeAdmin(memberId) }
                }
            } else {
                // This branch is taken for every role other than the exact string "member", null
                // included.
                SettingsLinkRow("Make member", icon = SG.shield) {
                    scope.launch { store.makeMember(memberId) }
                }
            }
            SettingsDivider(indent = 52.dp)
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .settingsPress(onClick = { onRemove(row) }).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 16dp padding, 24dp icon slot and 12dp spacing add up to 52dp, the divider
                // indent used above.
                Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                    IconView(
                        asset = SG.removePerson,
                        size = 18.dp,
                        tint = Palette.danger,
                    )
                }
                Text("Remove", style = Type.sans(15.sp, color = Palette.danger))
            }
        }
    }
}
