/*
 * Renders the body of a bottom sheet for picking a person or company record, in one of two modes
 * chosen by the shared creating flag: a search list or a create form. All state sits in
 * MutableState holders passed in, so the caller owns the search text, results and form fields. In
 * list mode the content only shows whatever results holds, and null means still loading. The
 * create form calls the contacts service in the supplied scope, then passes the new record to
 * onPick and calls onDismiss.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CRecordPickerSheetContent(
    private val kind: CRecordKind,
    private val onDismiss: () -> Unit,
    private val exclude: Set<String>,
    private val requireEmail: Boolean,
    private val onPick: (CPickedRecord) -> Unit,
    private val allowCreate: Boolean,
    private val creating: MutableState<Boolean>,
    private val newName: MutableState<String>,
    private val newEmail: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val results: MutableState<List<CPickedRecord>?>,
) {
    /**
     * Reads the shared states, so writing creating, search, results or the form fields from
     * anywhere recomposes this content and can switch between form and list.
     */
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        SheetHeader(title = if (kind == CRecordKind.Person) "Add a person" else "Add a company", onClose = onDismiss)
        // Form mode replaces the search field and list until Cancel sets creating back to false or
        // a successful create dismisses the sheet.
        if (creating.value) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier
                    .padding(Metrics.gutter)
                    .imePadding()
            ) {
                Text(
                    if (kind == CRecordKind.Person) "New Contact" else "New Company",
                    style = Type.sans(15.sp, FontWeight.SemiBold, Palette.Ink)
                )
                CWellField(
                    label = if (kind == CRecordKind.Person) "Name" else "Company name",
                    value = newName.value,
                    onValueChange = { newName.value = it },
                )
                // For a person the newEmail state holds the email, and for a company the same
                // state holds an optional domain.
                CWellField(
                    label = if (kind == CRecordKind.Person) "Email" else "Domain (optional, e.g. acme.com)",
                    value = newEmail.value,
                    onValueChange = { newEmail.value = it },
                    keyboard = if (kind == CRecordKind.Person) KeyboardType.Email else KeyboardType.Uri,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OatButton("Cancel", onClick = { creating.value = false })
                    Spacer(Modifier.weight(1f))
                    // A person needs both a name and an email, but a company needs only a name,
                    // and whitespace-only text counts as blank. For example, company "Acme" with
                    // an empty domain enables the button, while person "Ann" with an empty email
                    // leaves it disabled.
                    val disabled = newName.value.isBlank() || (kind == CRecordKind.Person && newEmail.value.isBlank())
                    CPrimaryButton(
                        if (busy.value) "Creating..." else "Create",
                        busy = busy.value,
                        disabled = disabled,
                        onClick = {
                            // Creates the record, hands it to onPick and closes the sheet
                            scope.launch {
                                // Set before the request so the button shows "Creating..." and its
                                // busy state for the whole call.
                                busy.value = true
                                // A contact gets both fields, while for a company a blank domain
                                // is sent as null rather than as an empty string.
                                val r = if (kind == CRecordKind.Person)
                                    CContractsServices.contacts.createContact(newName.value, newEmail.value)
                                else
                                    CContractsServices.contacts.createCompany(
                                        newName.value,
                                        newEmail.value.takeIf { it.isNotBlank() }
                                    )
                                // On success the new record goes to onPick before busy is cleared
                                // and the sheet is closed.
                                r.onSuccess { rec ->
                                    Haptic.success()
                                    onPick(rec)
                                    busy.value = false
                                    onDismiss()
                                }.onFailure { e ->
                                    android.util.Log.e(
                                        "Contracts",
                                        "create ${if (kind == CRecordKind.Person) "contact" else "company"} (${e::class.simpleName})",
                                        e,
                                    )
                                    // On failure the form and its typed values stay in place for a
                                    // retry, and only busy is reset.
                                    Haptic.error()
                                    busy.value = false
                                }
                            }
                        },
                    )
                }
            }
            // Returning here keeps the search field and results list from being drawn beneath the
            // form.
            return
        }

        // Typing only updates search, and this content applies no query filter itself; it renders
        // whatever results holds.
        CSearchField(
            value = search.value,
            placeholder = if (kind == CRecordKind.Person) "Search contacts..." else "Search companies...",
            onValueChange = { search.value = it },
            modifier = Modifier
                .padding(horizontal = Metrics.gutter)
                .padding(vertical = 12.dp),
        )

        LazyColumn(Modifier.fillMaxWidth().imePadding()) {
            // A null value means results have not arrived, so one skeleton row is shown, while an
            // empty list means the search finished with no hits.
            val data = results.value
            if (data == null) {
                item { PickerSkeletonItem(kind) }
            } else {
                // Drops records whose id is in exclude. If that removes every record, the empty
                // message shows even though results was non-empty.
                val filtered = data.filter { it.id !in exclude }
                if (filtered.isEmpty()) {
                    item { PickerEmptyMessage(kind) }
                }
                // Keys must be unique, so filtered must not hold two records with the same id. A
                // record without an email, when one is required, is dimmed and can't be picked.
                items(
                    filtered.size,
                    key = ItemKeyLookup({ (it as CPickedRecord).id }, filtered) as (Int) -> Any,
                    contentType = ItemContentTypeLookup(ItemsNullContentType, filtered),
                ) { i ->
                    RecordPickerItemContent(filtered, requireEmail, onPick, onDismiss, kind, i)
                }
                // Shown after the rows, including when the filtered list is empty, but not while
                // results is still null.
                if (allowCreate) {
                    item {
                        // Starting the form copies the trimmed search text into the name, so "
                        // Acme " becomes "Acme". newEmail keeps whatever it held before.
                        OatButton(
                            if (kind == CRecordKind.Person) "Create new contact" else "Create new company",
                            onClick = {
                                newName.value = search.value.trim()
                                creating.value = true
                            },
                            modifier = Modifier.padding(horizontal = Metrics.gutter, vertical = 4.dp),
                        )
                    }
                }
            }
            // Trailing space so the last row or button doesn't sit flush against the bottom of the
            // sheet.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
