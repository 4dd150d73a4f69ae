package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusState
import company.thetool.everything.data.AppSession
import java.time.Instant
import kotlinx.coroutines.launch

// The snippet sheet's and bank fields' steps, for the callbacks that hold their state apart.

/** Saves the snippet [id] from the sheet's fields, showing progress in [auto]. */
internal suspend fun save(auto: AutoSave, onChange: () -> Unit, name: MutableState<String>, body: MutableState<String>, visibility: MutableState<String>, id: String) {
    auto.status = "Saving\u2026"
    try {
        CAPI.update(
            "email_snippets", id,
            mapOf("name" to name.value.trim(), "body" to body.value, "visibility" to visibility.value, "updated_at" to Instant.now().toString()),
        )
        auto.status = "Saved"; onChange()
    } catch (e: Exception) {
        auto.status = "Changes save automatically"; CToasts.show("Failed to save snippet", true)
    }
}

/** Flushes a pending auto-save of snippet [id] (outliving the sheet), then dismisses. */
internal fun close(id: String, auto: AutoSave, onDismiss: () -> Unit, name: MutableState<String>, onChange: () -> Unit, body: MutableState<String>, visibility: MutableState<String>) {
    if (auto.job?.isActive == true && name.value.isNotBlank()) {
        auto.job?.cancel()
        AppSession.scope.launch { save(auto, onChange, name, body, visibility, id) }
    }
    onDismiss()
}

/** Commits a bank field's draft when it loses focus; [focused] keeps the last focus flag. */
@Suppress("UNCHECKED_CAST")
internal fun onBankFocusChanged(
    store: PurchaseOrderStore, key: PurchaseOrderStore.Companion.BankKey, draft: SnapshotStateMap<*, *>,
    bank: Map<*, *>, focused: MutableState<*>, state: FocusState,
) {
    val was = focused.value == true
    if (was && !state.hasFocus) store.commitBank(key.key, (draft[key.key] ?: bank[key.key] ?: "") as String)
    (focused as MutableState<Boolean>).value = state.hasFocus
}

/** Hands a picked record to the picker's [onPick] (the other state stays as it is). */
@Suppress("UNCHECKED_CAST")
internal fun pickRecord(
    kind: CRecordKind, records: List<*>, onPick: Function1<*, *>, contacts: List<*>, onSelect: Function1<*, *>,
    scope: kotlinx.coroutines.CoroutineScope, query: String, picked: CPickedRecord,
) {
    (onPick as (CPickedRecord) -> Unit)(picked)
}

/**
 * The picker's create row: creates a [kind] record named [newName] (a company when it isn't a
 * person), picks it and closes; on failure the form stays open.
 */
internal fun createPickerRecord(
    scope: kotlinx.coroutines.CoroutineScope, search: MutableState<String>, kind: CRecordKind, onPick: (CPickedRecord) -> Unit,
    onDismiss: () -> Unit, newName: MutableState<String>, creating: MutableState<Boolean>,
) {
    val name = newName.value.ifBlank { search.value }.trim()
    if (name.isEmpty() || kind == CRecordKind.Person) { newName.value = name; creating.value = true; return }
    scope.launch {
        CContractsServices.contacts.createCompany(name, null)
            .onSuccess { onPick(it); creating.value = false; onDismiss() }
            .onFailure { CToasts.error(it, "Failed to create company") }
    }
}
