/*
 * Builds the Permissions tab over one remembered PermissionsStore, which loads once when the tab
 * first appears. Local states hold the selected profile id, the create-profile dialog and its
 * name, the create and delete flags, the member search and sort, and the member whose overrides
 * are open. A profile's grants and a member's overrides are read from the store's maps with
 * "id:resource:action" keys. Each picker change launches applyGrant or applyOverride in the
 * remembered scope. The New profile alert sits after the page and opens whenever creating is true.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import company.thetool.everything.ui.kit.PickerOption
import kotlinx.coroutines.launch

/** The Permissions tab: the permission profiles with the selected one's grants, the members with the
 *  profile each is on, and a member's own overrides, all through [PermissionsStore]. */
@Composable
fun PermissionsSettingsScreen(anchor: String?) {
    val scope = rememberCoroutineScope()
    // The store has no remember key, so it lasts across recompositions; a new, unloaded store is
    // made only when the tab is composed afresh.
    val store = remember { PermissionsStore() }
    // An empty id matches no profile, so the profile section stays hidden until a profile is
    // picked.
    val selectedProfile = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val newDescription = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf(false) }
    var memberSearch by remember { mutableStateOf("") }
    var sortOpen by remember { mutableStateOf(false) }
    var sortColumn by remember { mutableStateOf("member") }
    var sortAscending by remember { mutableStateOf(true) }
    // While this holds a member, that member's overrides section is shown; Done sets it back to
    // null.
    var overridesFor by remember { mutableStateOf<PermissionsMember?>(null) }
    // The Unit key runs the load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { store.load() }

    // After a reload, a selected id that is no longer in the list gives null here, and the profile
    // section disappears.
    val profile = store.profiles.firstOrNull { it.id == selectedProfile.value }
    SettingsPage("Permissions", anchor) {
        // For a forbidden user only the note is drawn; the return skips every section below it.
        if (store.forbidden) {
            SettingsSection { SettingsNote("Only admins can manage permissions.") }
            return@SettingsPage
        }
        SettingsSection("Profiles", loading = !store.loaded) {
            Column { profileListContent(store, profile, selectedProfile, creating)(this) }
        }
        if (profile != null) {
            SettingsSection(profile.name, profile.description) {
                // Each resource keys its grant by its first action, or by "access" when actions is
                // null or empty. For example, profile p1 with resource deals and actions [read,
                // write] reads the key p1:deals:read.
                permissionsResources.forEach { r ->
                    val action = r.actions?.firstOrNull() ?: "access"
                    SettingsRow(r.label, hint = r.hintLine) {
                        // A key missing from grants shows as "none", and each scope's label is the
                        // scope with its first letter made uppercase.
                        SettingsSelect(
                            options = r.scopes.map { PickerOption(it, it.replaceFirstChar(Char::uppercase)) },
                            selection = store.grants["${profile.id}:${r.key}:$action"] ?: "none",
                            label = r.label,
                            onSelect = { s -> scope.launch { applyGrant(store, profile, r.key, action, s) } },
                        )
                    }
                }
                // System profiles never get a Delete button.
                if (!profile.isSystem) {
                    SettingsButton("Delete profile", kind = SettingsButtonKind.Destructive, busy = deleting.value) {
                        // The callback clears the selection, so the deleted profile's section
                        // closes.
                        scope.launch { deleteProfileAndNotify(store, profile, { selectedProfile.value = "" }, deleting) }
                    }
                }
            }
        }
        SettingsSection("Members", loading = !store.loaded) {
            PermissionsSettingsSectionContent(
                store, memberSearch, { memberSearch = it }, sortOpen, { sortOpen = it },
                sortColumn, { sortColumn = it }, sortAscending, { sortAscending = it }, scope,
                onOpenOverrides = { overridesFor = it },
            )
        }
        // An override missing from the map shows as "inherit", and picking Inherit sends null to
        // applyOverride.
        overridesFor?.let { member ->
            SettingsSection("${member.name}'s overrides", "Set here, a level wins over the member's profile; Inherit clears it.") {
                permissionsResources.forEach { r ->
                    val action = r.actions?.firstOrNull() ?: "access"
                    SettingsRow(r.label, hint = r.hintLine) {
                        SettingsSelect(
                            options = listOf(PickerOption("inherit", "Inherit")) + r.scopes.map { PickerOption(it, it.replaceFirstChar(Char::uppercase)) },
                            selection = store.overrides["${member.userId}:${r.key}:$action"] ?: "inherit",
                            label = r.label,
                            onSelect = { s -> scope.launch { applyOverride(store, member, r.key, action, s.takeIf { it != "inherit" }) } },
                        )
                    }
                }
                // Every pick is already applied when it is made, so Done only closes the section.
                SettingsButton("Done", kind = SettingsButtonKind.Outline) { overridesFor = null }
            }
        }
    }

    // Dismissing the alert closes it and also clears the typed name.
    SettingsAlert(
        show = creating.value,
        title = "New profile",
        confirmLabel = if (saving.value) "Creating…" else "Create",
        destructive = false,
        field = "Profile name" to { s: String -> newName.value = s },
        onDismiss = { creating.value = false; newName.value = "" },
        onConfirm = {
            if (newName.value.isNotBlank() && !saving.value) scope.launch {
                // The outer check ignores a blank name, and it skips taps while saving is true.
                createProfileAndClose(store, { creating.value = false; newName.value = "" }, { selectedProfile.value = it }, saving, newName, newDescription)
            }
        },
    )
}
