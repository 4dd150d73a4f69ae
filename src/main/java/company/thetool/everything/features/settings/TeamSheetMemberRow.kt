/*
 * Lists every team member as a tappable row that toggles the member's userId in a caller-owned
 * set, which holds the selection. Each row's checkmark shows whether its id is in that set. Each
 * tap replaces the set with a new one, which triggers recomposition and redraws the rows.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class TeamSheetMemberRow(
    private val store: UsersStore,
    private val state: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(sectionScope: ColumnScope) {
        // Dividers are drawn only between rows, so n members get n-1 dividers, and an empty list
        // draws nothing.
        store.members.forEachIndexed { i, member ->
            if (i > 0) SettingsDivider(indent = 56.dp)
            // Selection is keyed by userId, so members that share an id are checked and unchecked
            // together.
            val selected = member.userId in state.value
            Row(
                modifier = Modifier.fillMaxWidth().settingsPress(onClick = {
                    Haptic.selection()
                    state.value =
                        if (selected) state.value - member.userId
                        else state.value + member.userId
                }).padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 16dp padding, 28dp avatar and 12dp spacing add up to the 56dp divider
                // indent.
                Avatar(name = member.fullName, avatar = member.avatar, size = 28.dp)
                Text(
                    text = member.name,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    style = Type.sans(15.sp, color = Palette.ink),
                )
                SettingsCheck(checked = selected)
            }
        }
    }
}
