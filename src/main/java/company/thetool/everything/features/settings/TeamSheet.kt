/*
 * A bottom sheet for creating a team, or editing one when a team is passed. Name, description and
 * selected member ids are held in local Compose state seeded from that team, and the Members card
 * edits the id set through TeamSheetMemberRow. The confirm button rejects a blank name with an
 * error toast; otherwise it launches saveTeamSheet with the store, the original team, the dismiss
 * callback and these state holders.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.launch

@Composable
internal fun TeamSheet(store: UsersStore, team: UsersTeam?, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember has no keys, so these fields are seeded from team only on first composition and
    // keep their edits if a different team is passed later.
    val name = remember { mutableStateOf(team?.name.orEmpty()) }
    val description = remember { mutableStateOf(team?.description.orEmpty()) }
    // A null team or null memberIds gives an empty set, and duplicate ids collapse into one entry.
    val memberIds = remember { mutableStateOf(team?.memberIds?.toSet().orEmpty()) }
    val saving = remember { mutableStateOf(false) }

    StandardSheet(onDismiss, true) {
        SheetHeader(if (team == null) "New team" else "Edit team", onClose = onDismiss)
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            SettingsField("Name", name.value, { name.value = it }, placeholder = "Sales East")
            SettingsTextArea("Description", description.value, { description.value = it }, minHeight = 70.dp)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Members", style = Type.sans(13.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.85f)))
                // TeamSheetMemberRow returns a function, which is called here with the card's
                // receiver scope.
                SettingsCard { TeamSheetMemberRow(store, memberIds)(this) }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.Top) {
                SettingsButton("Cancel", kind = SettingsButtonKind.Ghost, onClick = { onDismiss() })
                SettingsButton(if (team == null) "Create" else "Save", loading = saving.value, onClick = {
                    if (name.value.isBlank()) {
                        SettingsToaster.error("Name required")
                    } else {
                        // This scope comes from rememberCoroutineScope, so the save is cancelled
                        // if the sheet leaves composition.
                        scope.launch { saveTeamSheet(store, team, onDismiss, saving, memberIds, name, description) }
                    }
                })
            }
        }
    }
}
