/*
 * Lays out the new-company form and submits it. Each field edits caller-owned state. The button
 * launches the save in the caller's scope and hands over every state and callback, so
 * saveNewCompany can read the values and the saving flag, then call onDismiss or onCreated.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the "Create new company" sheet. Fields:
 * name, website, industry, LinkedIn URL.
 */
@Composable
internal fun ColumnScope.RecordNewCompanySheetBody(
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
    name: MutableState<String>,
    website: MutableState<String>,
    industry: MutableState<String>,
    linkedin: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    RecordSheetField(label = "Name") { RecordNewCompanyNameField(name).Content() }
    RecordSheetField(label = "Website") { RecordNewCompanyWebsiteField(website).Content() }
    RecordSheetField(label = "Industry") { RecordNewCompanyIndustryField(industry).Content() }
    // LinkedIn uses the generic field directly, with a URI keyboard.
    RecordSheetField(label = "LinkedIn URL") {
        RecordTextField(
            value = linkedin.value, onValue = { linkedin.value = it },
            placeholder = "https://linkedin.com/company/acme", keyboard = KeyboardType.Uri,
        )
    }

    // While saving is true the button is disabled and relabelled, so taps are ignored until the
    // flag clears.
    RecordPrimaryButton(
        label = if (saving.value) "Saving..." else "Create",
        enabled = !saving.value,
        onClick = {
            scope.launch {
                saveNewCompany(onDismiss, onCreated, name, saving, website, industry, linkedin)
            }
        },
    )
}
