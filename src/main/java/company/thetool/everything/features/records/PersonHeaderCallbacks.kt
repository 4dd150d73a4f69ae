package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Top-level helpers of the person detail screen's header: the editing-state
// accessors and the callbacks that run when its name and field inputs change.

private fun personHeaderEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setPersonHeaderEditing(state: MutableState<Boolean>, editing: Boolean) {
    state.value = editing
}

// An empty name is only accepted when the person has a LinkedIn URL to fall back on.
private fun onPersonNameSubmitted(record: JsonObject, scope: CoroutineScope, model: RecordDetailModel, v: String) {
    // Only a truly empty name is checked; a name of just spaces is not empty and is submitted.
    if (v.isEmpty() && record.text("linkedin_url") == null)
        Toasts.error("Name is required")
    else
        scope.launch { model.submitPersonName(v) }
}

private fun onPersonNameReplaced(scope: CoroutineScope, state: MutableState<Boolean>, model: RecordDetailModel, v: String) {
    // Edit mode ends at once, before the replacement coroutine runs, so the header leaves editing
    // even if the replacement later fails; nothing here turns it back on.
    setPersonHeaderEditing(state, false)
    scope.launch { model.replacePersonName(v) }
}

private fun onPersonContactChanged(scope: CoroutineScope, model: RecordDetailModel, v: String) {
    scope.launch { model.updaterecordContact(v) }
}

private fun onPersonFieldChanged(scope: CoroutineScope, model: RecordDetailModel, s: String) {
    scope.launch { model.updaterecordField(s) }
}

private fun onPersonDetailChanged(scope: CoroutineScope, model: RecordDetailModel, v: String) {
    scope.launch { model.updaterecordDetail(v) }
}
