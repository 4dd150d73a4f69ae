package company.thetool.everything.features.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.BrandColorPicker
import company.thetool.everything.ui.kit.RemoteImage
import kotlinx.coroutines.launch

/** The Workspace tab: name and logo, default currency, brand color, task cleanup, sending limits, the out-of-office
 *  hold and the unsubscribe footer (all through [WorkspaceModel]), the meeting-notes template and the
 *  workspace's entities. */
@Composable
fun WorkspaceSettingsScreen(anchor: String?) {
    val scope = rememberCoroutineScope()
    val model = remember { WorkspaceModel() }
    val entitiesLoaded = remember { mutableStateOf(false) }
    val entities = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val confirmDelete = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    val notesSaving = remember { mutableStateOf(false) }
    val notesDraft = remember { mutableStateOf("") }
    val notesSaved = remember { mutableStateOf("") }
    val context = LocalContext.current
    val logoUploading = remember { mutableStateOf(false) }
    val pickLogo = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
        WorkspaceSettingsUriCallback(scope, context, "logo", { result ->
            result?.let { if (it.success) SettingsToaster.success("Workspace logo updated") else SettingsToaster.error(it.message) }
        }, logoUploading),
    )
    LaunchedEffect(Unit) {
        model.load()
        model.workspaceId?.let { ws ->
            loadWorkspaceEntities(ws, model.resolved, entitiesLoaded, entities)
            notesSaved.value = SettingsDB.first(Db.from("workspaces").select("meeting_notes_template").eq("id", ws))
                ?.get("meeting_notes_template")?.text.orEmpty()
            // With none saved, the draft starts from the default template.
            notesDraft.value = notesSaved.value.ifEmpty { workspaceDefaultMeetingNotesTemplate }
        }
    }

    SettingsPage("Workspace", anchor) {
        SettingsSection("Name", loading = !model.resolved) {
            SettingsField("Workspace name", model.name, { model.name = it }, readOnly = !model.canEdit)
            if (model.canEdit) SettingsButton("Save name", busy = model.savingName) { scope.launch { saveWorkspaceName(model) } }
            model.logoUrl?.let { RemoteImage(it, Modifier.size(48.dp), ContentScale.Fit) }
            if (model.canEdit) {
                SettingsButtonRow {
                    SettingsButton("Upload logo", kind = SettingsButtonKind.Outline, busy = logoUploading.value || model.logoBusy) {
                        logoUploading.value = true
                        pickLogo.launch("image/*")
                    }
                    if (model.logoUrl != null) {
                        SettingsButton("Remove logo", kind = SettingsButtonKind.Ghost, disabled = model.logoBusy) { scope.launch { model.removeLogo() } }
                    }
                }
            }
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
            BrandColorPicker(model.brand) { model.brand = it }
            if (model.brand != model.savedBrand) {
                SettingsButton("Save color", busy = model.savingBrand) { scope.launch { saveWorkspaceBrand(model) } }
            }
        }
        SettingsSection("Clear tasks when people reply", anchor = "task-cleanup", loading = !model.settingsLoaded) {
            SettingsToggleRow("Complete outreach tasks on a reply", checked = model.autoComplete, saving = model.savingAutoComplete,
                onCheckedChange = { scope.launch { workspaceTaskCleanupAutoComplete(model, it) } })
        }
        SettingsSection("Sending limits", loading = !model.settingsLoaded) {
            SettingsField("Emails a day", model.dailyEmail, { model.dailyEmail = it }, "No limit", keyboardType = KeyboardType.Number)
            SettingsField("Emails a day to one domain", model.perDomain, { model.perDomain = it }, "No limit", keyboardType = KeyboardType.Number)
            SettingsField("Emails a day from one mailbox", model.perMailbox, { model.perMailbox = it }, "No limit", keyboardType = KeyboardType.Number)
            SettingsButton("Save limits", busy = model.savingSend) { scope.launch { model.saveSendLimits() } }
        }
        SettingsSection("Out of office", "Days to hold a sequence after an out-of-office reply.", loading = !model.settingsLoaded) {
            SettingsField("Days", model.oooDays, { model.oooDays = it }, "Not held", keyboardType = KeyboardType.Number,
                onSubmit = { scope.launch { model.saveOooDays() } })
            SettingsButton("Save hold", kind = SettingsButtonKind.Outline) { scope.launch { model.saveOooDays() } }
        }
        SettingsSection("Unsubscribe footer", loading = !model.settingsLoaded) {
            SettingsToggleRow("Add an unsubscribe link", checked = model.unsubEnabled, saving = model.savingUnsub,
                onCheckedChange = { scope.launch { workspaceUnsubscribeSave(model, it) } })
            // The footer's own words; left blank, the default footer is sent.
            if (model.unsubEnabled) {
                SettingsField("Footer text", model.unsubText, { model.unsubText = it }, "Don't want these emails? [Unsubscribe]",
                    onSubmit = { scope.launch { workspaceUnsubscribeSaveCurrent(model) } })
                SettingsButton("Save footer", kind = SettingsButtonKind.Outline, busy = model.savingUnsub) { scope.launch { workspaceUnsubscribeSaveCurrent(model) } }
            }
        }
        model.workspaceId?.let { ws ->
            SettingsSection("Meeting notes template", "What the meeting-notes assistant is told.") {
                SettingsTextArea("Template", notesDraft.value, { notesDraft.value = it }, minHeight = 160.dp)
                if (notesDraft.value != notesSaved.value.ifEmpty { workspaceDefaultMeetingNotesTemplate }) {
                    SettingsButton("Save template", busy = notesSaving.value) {
                        scope.launch { saveMeetingNotesTemplate(ws, notesSaving, notesDraft, notesSaved) }
                    }
                }
            }
        }
        SettingsSection("Business registration", "Register your business once for US texting (10DLC) and calls' SHAKEN/STIR attestation.",
            anchor = "business-registration") { BusinessRegistrationSection() }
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
