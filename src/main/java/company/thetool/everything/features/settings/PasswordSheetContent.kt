/*
 * Renders the password sheet body from state holders owned by the caller: each field writes edits
 * straight into its MutableState, and the save button hands those same holders to
 * savePasswordSheet. A null item means a new entry; canEdit switches every field between editable
 * and read-only. Sub-rows are built as objects on each recomposition and invoked at once with ().
 * The password row and the reveal history share revealsState, and the People and Companies pickers
 * share linkingState.
 */
package company.thetool.everything.features.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.SheetHeader
import kotlinx.coroutines.CoroutineScope

/** Body of the password sheet: header, scrollable fields and, when editable, the cancel/save row. */
internal class PasswordSheetContent(
    private val item: VaultItem?,
    private val canEdit: Boolean,
    private val onDismiss: () -> Unit,
    private val labelState: MutableState<String>,
    private val tagState: MutableState<String>,
    private val usernameState: MutableState<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val showPasswordState: MutableState<Boolean>,
    private val passwordState: MutableState<String>,
    private val revealedState: MutableState<String?>,
    private val revealsState: MutableState<List<RevealLogEntry>>,
    private val urlState: MutableState<String>,
    private val data: SecretsData,
    private val contactIdsState: MutableState<List<String>>,
    private val linkingState: MutableState<String?>,
    private val companyIdsState: MutableState<List<String>>,
    private val notesState: MutableState<String>,
    private val everyoneState: MutableState<Boolean>,
    private val allowedState: MutableState<Set<String>>,
    private val memberPickState: MutableState<Boolean>,
    private val confirmDeleteState: MutableState<Boolean>,
    private val onChanged: () -> Unit,
    private val savingState: MutableState<Boolean>
) {
    @Composable
    public fun invoke(standardSheet: ColumnScope) {
        // Three title cases: no item gives "New password", an editable item gives "Edit password",
        // and a read-only item shows its own label.
        SheetHeader(title = if (item == null) "New password" else if (canEdit) "Edit password" else item.label, onClose = onDismiss)
        // weight(1f, false) needs the caller's ColumnScope, so it is applied through
        // with(standardSheet). With fill off, the column shrinks to short content but scrolls once
        // content is taller than the space left, so the footer row below stays in view.
        Column(modifier = with(standardSheet) { Modifier.weight(1f, false) }.verticalScroll(rememberScrollState(0)).padding(20f.dp), verticalArrangement = Arrangement.spacedBy(14f.dp), horizontalAlignment = Alignment.Start) {
            // Appears only for read-only viewers, above the first field.
            if (!canEdit) SettingsNote("Only the person who added this password can change it.", 13)
            SettingsField(label = "Name", value = labelState.value, onValueChange = { labelState.value = it }, placeholder = "e.g. Office wifi", readOnly = !canEdit)
            // The tag editor gets canEdit and reads and writes tagState directly.
            FieldLabel(label = "Tag") { tagContent(canEdit, tagState) }
            SettingsField(label = "Username", value = usernameState.value, onValueChange = { usernameState.value = it }, placeholder = "name@company.com", capitalization = KeyboardCapitalization.None, readOnly = !canEdit)
            // This row receives both revealedState and revealsState, and the reveal history
            // further down reads the same revealsState.
            FieldLabel(label = "Password") { PasswordSheetValueRow(item, scope, canEdit, context, showPasswordState, passwordState, revealedState, revealsState)() }
            SettingsField(label = "Website", value = urlState.value, onValueChange = { urlState.value = it }, placeholder = "https://…", keyboardType = KeyboardType.Uri, capitalization = KeyboardCapitalization.None, readOnly = !canEdit)
            Row(horizontalArrangement = Arrangement.spacedBy(10f.dp), verticalAlignment = Alignment.Top) {
                // People and Companies each take half the row width and both get the same
                // linkingState.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { FieldLabel(label = "People") { PasswordSheetLinkLabel(data, canEdit, contactIdsState, linkingState)() } }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { FieldLabel(label = "Companies") { PasswordSheetLinkButtonContent(data, canEdit, companyIdsState, linkingState)() } }
            }
            SettingsTextArea(label = "Notes", value = notesState.value, onValueChange = { notesState.value = it }, minHeight = 80.dp, readOnly = !canEdit)
            // everyoneState, allowedState and memberPickState feed only this access block, and the
            // save call reads back everyoneState and allowedState.
            FieldLabel(label = "Who can access") { PasswordSheetAccessContent(canEdit, everyoneState, data, allowedState, memberPickState)() }
            // Shown only for an existing item, never while creating one.
            if (item != null) FieldLabel(label = "Reveal history") { revealHistory(revealsState) }
            // Tapping this button does not delete the item. It only sets confirmDeleteState to
            // true, and whatever reads that flag carries out the deletion.
            if (item != null && canEdit) SettingsButton(label = "Delete password", kind = SettingsButtonKind.Destructive, onClick = { confirmDeleteState.value = true })
        }
        // The footer is rendered only when editable. Read-only viewers close the sheet through the
        // header.
        if (canEdit) Row(modifier = Modifier.fillMaxWidth().padding(start = 20f.dp, end = 20f.dp, top = 12f.dp, bottom = 12f.dp), horizontalArrangement = Arrangement.spacedBy(8f.dp, Alignment.End), verticalAlignment = Alignment.Top) {
            SettingsButton(label = "Cancel", kind = SettingsButtonKind.Outline, onClick = onDismiss)
            // savingState drives both loading and disabled, so taps during a save cannot start a
            // second one. The handler passes the state holders rather than their values, so it
            // reads whatever the fields contain at the moment of the tap.
            SettingsButton(label = if (item == null) "Save password" else "Save", loading = savingState.value, disabled = savingState.value, onClick = { savePasswordSheet(item, scope, labelState, passwordState, savingState, onChanged, onDismiss, usernameState, urlState, notesState, tagState, contactIdsState, companyIdsState, everyoneState, allowedState) })
        }
    }
}
