/*
 * Builds the Profile settings page over the profile map that SettingsSession shares, and asks the
 * session to load once when the screen appears. Name, nickname and headline are local copies of
 * the stored values. Save profile compares each copy with the stored value and sends only the ones
 * that differ, each through its own call. The signature list lives in local states. Load fills
 * them with empty provider and account filters, and the same states and filters are handed to
 * setDefaultSignature and deleteSignature. A signature is deleted only after the alert at the
 * bottom confirms it, and deleteTarget drives that alert.
 */
package company.thetool.everything.features.settings

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import company.thetool.everything.nav.LocalNav
import kotlinx.coroutines.launch

/** The Profile tab: photo, name, nickname and headline (saved through [ProfileSaves]), the LinkedIn sync,
 *  and the mail signatures with their default, edit and delete. */
@Composable
fun ProfileSettingsScreen(anchor: String?) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val nav = LocalNav.current
    // Keyed on Unit, so it runs only when the screen enters composition. Until then, profile holds
    // whatever the session already had.
    LaunchedEffect(Unit) { SettingsSession.load() }
    val profile = SettingsSession.profile
    // Keyed on the stored value, so when that value changes (for example from "" to "Ann" once the
    // load finishes), the field resets to it and any unsaved typing is dropped. The same holds for
    // the next two fields.
    var name by remember(profile["full_name"].str) { mutableStateOf(profile["full_name"].str) }
    var nickname by remember(profile["nickname"].str) { mutableStateOf(profile["nickname"].str) }
    var headline by remember(profile["headline"].str) { mutableStateOf(profile["headline"].str) }
    val preview = remember { mutableStateOf<Bitmap?>(null) }
    val photoBusy = remember { mutableStateOf(false) }
    val syncing = remember { mutableStateOf(false) }
    // A null uri means the picker was closed, and nothing happens. Otherwise the upload runs in
    // the screen's scope, and photoBusy is passed in so the upload button can show progress.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadProfilePhoto(context, uri, preview, photoBusy) }
    }

    val signatures = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val synced = remember { mutableStateOf("") }
    val signaturesLoaded = remember { mutableStateOf(false) }
    // Holds the id of the signature currently being made default, so only that row's button shows
    // as busy.
    val settingDefault = remember { mutableStateOf<String?>(null) }
    // Stops a second confirm from starting another delete while one is still running.
    val deleting = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<SJ?>(null) }
    // Every mailbox's signatures: no provider or account narrows the list.
    LaunchedEffect(Unit) { load("", "", signatures, synced, signaturesLoaded) }

    SettingsPage("Profile", anchor) {
        SettingsSection("Photo") {
            SettingsButtonRow {
                SettingsButton("Upload photo", kind = SettingsButtonKind.Outline, busy = photoBusy.value) { pick.launch("image/*") }
                // The Remove button appears only while an avatar URL is stored.
                if (profile["avatar_url"].text != null) {
                    SettingsButton("Remove photo", kind = SettingsButtonKind.Ghost, disabled = photoBusy.value) {
                        scope.launch { removeProfilePhoto(profile, photoBusy) }
                    }
                }
            }
        }
        SettingsSection("Account") {
            SettingsField("Full name", name, { name = it }, "Your name")
            SettingsField("Nickname", nickname, { nickname = it }, "What people call you")
            SettingsField("Headline", headline, { headline = it }, "Your headline")
            SettingsValueRow("Email", SettingsSession.email)
            // The row is left out when no phone is stored.
            profile["phone"].text?.let { SettingsValueRow("Phone", ProfilePhoneFormat.display(it)) }
            SettingsButton("Save profile") {
                scope.launch {
                    // Each changed field is sent through its own call, in the order shown here. If
                    // only the headline was edited, only mirrorHeadline runs.
                    if (name != profile["full_name"].str) ProfileSaves.field("full_name", name)
                    if (nickname != profile["nickname"].str) saveNickname(nickname)
                    if (headline != profile["headline"].str) mirrorHeadline(headline)
                }
            }
        }
        SettingsSection("LinkedIn") {
            SettingsButton("Sync from LinkedIn", kind = SettingsButtonKind.Outline, busy = syncing.value) {
                scope.launch { syncProfileFromLinkedIn(syncing) }
            }
        }
        SettingsSection("Signatures", anchor = "signatures") {
            if (signaturesLoaded.value && signatures.value.isEmpty()) SettingsNote("No signatures yet.")
            signatures.value.forEach { s ->
                val id = s["id"].str
                // An unnamed signature is listed as "Signature", and its provider, if any, is
                // shown as the hint.
                SettingsRow(s["name"].text ?: "Signature", hint = s["provider"].text) {
                    // The current default shows a label instead of a button, so it cannot be made
                    // default again.
                    if (s["isDefault"].isTrue) RowValue("Default")
                    else SettingsMiniButton("Make default", busy = settingDefault.value == id) {
                        scope.launch { setDefaultSignature(id, settingDefault, "", "", signatures, synced, signaturesLoaded) }
                    }
                    SettingsMiniButton("Edit") { nav.open(MailSignatureTarget(id, s["provider"].str, s["accountId"].text).href) }
                    // This only marks the signature. The alert below asks first, and then deletes.
                    SettingsMiniButton("Delete") { deleteTarget.value = s }
                }
            }
            SettingsButton("New signature", kind = SettingsButtonKind.Outline) { nav.open("/settings/signatures/new") }
        }
        SettingsSection(anchor = "delete-account") {
            // Remembered inside the section, so the busy flag and the row object survive
            // recomposition.
            val deletingAccount = remember { mutableStateOf(false) }
            with(remember { DeleteAccountRow(deletingAccount) }) { Content() }
        }
    }

    // Shown while a target is set. Confirm does nothing while a delete is running, and
    // deleteTarget is passed on so deleteSignature receives the state that drives this alert.
    SettingsAlert(
        show = deleteTarget.value != null,
        title = "Delete this signature?",
        confirmLabel = "Delete",
        onDismiss = { deleteTarget.value = null },
        onConfirm = {
            deleteTarget.value?.let { t ->
                if (!deleting.value) scope.launch { deleteSignature(t, deleting, "", "", signatures, synced, signaturesLoaded, deleteTarget) }
            }
        },
    )
}
