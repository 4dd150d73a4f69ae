package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.Toasts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Builds a partial-update map from only the fields the user actually changed, then
 * saves it via RecordDetailModel.saveMany. On success the sheet closes, with a toast
 * only when something changed. On failure the sheet stays open.
 */
@Composable
internal fun ColumnScope.RecordEditSheetBody(
  person: Boolean,
  fields: List<Triple<String, String, KeyboardType>>,
  draft: MutableState<Map<String, String>>,
  original: Map<String, String>,
  saving: MutableState<Boolean>,
  model: RecordDetailModel,
  picking: MutableState<Boolean>,
  company: MutableState<JsonObject?>,
  scope: CoroutineScope,
  onDismiss: () -> Unit,
) {
  if (person) {
    RecordSheetField("Company") {
      Box {
        RecordPickerField(onClick = { picking.value = true }) {
          with(RecordPickerFieldContent(company)) { invoke() }
        }
        AnchoredPanel(
          expanded = picking.value,
          onDismiss = { picking.value = false },
          width = 280.dp,
        ) {
          with(RecordAnchoredPanel(company, picking)) { invoke() }
        }
      }
    }
  }

  fields.forEach { (key, label, keyboard) ->
    RecordSheetField(label) {
      RecordTextField(
        label = label,
        value = draft.value[key].orEmpty(),
        onValueChange = { value -> draft.value = draft.value + (key to value) },
        keyboardType = keyboard,
        multiline = key == "notes" || key == "description",
      )
    }
  }
  RecordPrimaryButton(
    text = if (saving.value) "Saving..." else "Save",
    enabled = !saving.value,
  ) {
    scope.launch {
      saving.value = true
      // Build a partial update from only the fields the user actually changed.
      val changes = LinkedHashMap<String, Any?>()
      fields.forEach { (key, _, keyboard) ->
        val now = draft.value[key].orEmpty().trim()
        // Both sides are trimmed, so edits that only add or remove surrounding spaces don't count
        // as changes.
        val before = original[key].orEmpty().trim()
        if (now != before) {
          // A field emptied after trimming is sent as null; number fields that don't parse as a
          // double also become null.
          changes[key] = if (now.isEmpty()) {
            null
          } else if (keyboard == KeyboardType.Number) {
            now.toDoubleOrNull()
          } else {
            now
          }
        }
      }
      // Person: keep the denormalized name in sync when a name part changed.
      if (person) {
        if (changes.containsKey("first_name") || changes.containsKey("last_name")) {
          val first = draft.value["first_name"].orEmpty().trim()
          val last = draft.value["last_name"].orEmpty().trim()
          val full = listOf(first, last).filter { it.isNotEmpty() }.joinToString(" ")
          // If both name parts end up empty, "name" is left out of the update.
          if (full.isNotEmpty()) changes["name"] = full
        }
        // Company is edited separately but folds into the same update.
        val newCompanyId = company.value?.id
        val oldCompanyId = model.company?.id
        // Ids are compared, so a null on both sides means no change, while clearing the company
        // sends company_id as null.
        if (newCompanyId != oldCompanyId) {
          changes["company_id"] = company.value?.id
        }
      }
      // This runs even with no changes; success then closes the sheet without a toast.
      val ok = model.saveMany(changes)
      if (ok) {
        if (changes.isNotEmpty()) {
          Toasts.show(if (person) "Person updated" else "Company updated")
        }
        onDismiss()
      }
      // This is reached on both outcomes, so a failed save re-enables the button for a retry.
      saving.value = false
    }
  }
}
