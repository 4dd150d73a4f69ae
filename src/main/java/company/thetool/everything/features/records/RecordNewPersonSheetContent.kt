/*
 * Lays out the form for a new person inside a column: two name fields side by side, then title,
 * company, email, phone and LinkedIn fields, then a create button. Each field edits a MutableState
 * holder passed in from outside, so the caller owns the entered values and can read or reset them.
 * The button launches saveNewPerson on the given scope with all of those holders, and the saving
 * flag switches the button's label and enabled state.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class RecordNewPersonSheetContent(
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val onCreated: (String) -> Unit,
    private val first: MutableState<String>,
    private val last: MutableState<String>,
    private val title: MutableState<String>,
    private val company: MutableState<JsonObject?>,
    private val email: MutableState<String>,
    private val phone: MutableState<String>,
    private val linkedin: MutableState<String>,
    private val saving: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both name fields take weight 1f, so they split the row's width equally.
            RecordSheetField("First name", modifier = Modifier.weight(1f)) {
                FirstNameFieldContent(first)
            }
            RecordSheetField("Last name", modifier = Modifier.weight(1f)) {
                LastNameFieldContent(last)
            }
        }
        RecordSheetField("Current job title") {
            TitleFieldContent(title)
        }
        RecordSheetField("Company") {
            RecordNewPersonCompanyContent(company)
        }
        RecordSheetField("Email") {
            RecordNewPersonEmailField(email)
        }
        RecordSheetField("Phone") {
            RecordNewPersonPhoneField(phone)
        }
        RecordSheetField("LinkedIn URL") {
            RecordNewPersonLinkedinField(linkedin)
        }
        // While saving is true the button reads "Saving..." and is disabled, so no second save can
        // be launched from it until the flag clears.
        RecordPrimaryButton(
            label = if (saving.value) "Saving..." else "Create",
            enabled = !saving.value,
            onClick = remember(
                scope,
                onDismiss,
                onCreated,
            ) {
                {
                    // remember keeps one click lambda across recompositions and rebuilds it only
                    // when the scope or a callback changes; the entered values still arrive
                    // current because the state holders themselves are passed, not their values.
                    scope.launch {
                        saveNewPerson(
                            onDismiss = onDismiss,
                            onCreated = onCreated,
                            first = first,
                            last = last,
                            linkedin = linkedin,
                            saving = saving,
                            email = email,
                            phone = phone,
                            title = title,
                            company = company,
                        )
                    }
                }
            },
        )
    }
}
