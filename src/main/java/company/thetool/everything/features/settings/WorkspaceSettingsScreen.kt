package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/** The Workspace tab: name, default currency, brand color, task cleanup, the unsubscribe footer and the
 *  workspace's entities, all through [WorkspaceModel]. */
@Composable
fun WorkspaceSettingsScreen(anchor: String?) {
    val scope = rememberCoroutineScope()
    val model = remember { WorkspaceModel() }
    val entitiesLoaded = remember { mutableStateOf(false) }
    val entities = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val confirmDelete = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        model.load()
        model.workspaceId?.let { loadWorkspaceEntities(it, model.resolved, entitiesLoaded, entities) }
    }

    SettingsPage("Workspace", anchor) {
        SettingsSection("Name", loading = !model.resolved) {
            SettingsField("Workspace name", model.name, { model.name = it }, readOnly = !model.canEdit)
            if (model.canEdit) SettingsButton("Save name", busy = model.savingName) { scope.launch { saveWorkspaceName(model) } }
        }
        SettingsSection("Default currency", anchor = "currency", loading = !model.settingsLoaded) {
            MenuField("Currency", workspaceCurrencies.map { it.code to "${it.flag} ${it.code} · ${it.name}" }, model.currency) {
                model.currency = it
            }
            if (model.currency != model.savedCurrency) {
                SettingsButton("Save currency", busy = model.savingCurrency) { scope.launch { saveWorkspaceCurrency(model) } }
            }
        }
        SettingsSection("Brand color", anchor = "brand-color", loading = !model.settingsLoaded) {
            SettingsField("Hex color", model.brand, { model.brand = it }, "#A6BFD0")
            if (model.brand != model.savedBrand) {
                SettingsButton("Save color", busy = model.savingBrand) { scope.launch { saveWorkspaceBrand(model) } }
            }
        }
        SettingsSection("Clear tasks when people reply", anchor = "task-cleanup", loading = !model.settingsLoaded) {
            SettingsToggleRow("Complete outreach tasks on a reply", checked = model.autoComplete, saving = model.savingAutoComplete,
                onCheckedChange = { scope.launch { workspaceTaskCleanupAutoComplete(model, it) } })
        }
        SettingsSection("Unsubscribe footer", loading = !model.settingsLoaded) {
            SettingsToggleRow("Add an unsubscribe link", checked = model.unsubEnabled, saving = model.savingUnsub,
                onCheckedChange = { scope.launch { workspaceUnsubscribeSave(model, it) } })
        }
        SettingsSection("Entities") {
            WorkspaceEntitiesContent(entitiesLoaded, entities, model.workspaceId, scope, model.resolved, confirmDelete)(this)
            model.workspaceId?.let { ws ->
                SettingsButton("Add entity", kind = SettingsButtonKind.Outline, busy = adding.value) {
                    scope.launch { addWorkspaceEntity(ws, adding, entities) }
                }
            }
        }
    }
}
