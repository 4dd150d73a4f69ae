/*
 * Shows the recipient chips and a draft input only while notify_email is true. The draft text
 * lives in emailDraft, and pressing Enter or typing a comma hands it to commitEmail along with the
 * current list.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Recipient chips and their input, shown while email notification is on. */
@Composable
internal fun FormsSettingsColumn(
    d: SJ,
    emails: List<String>,
    scope: CoroutineScope,
    defaults: MutableState<SJ>,
    emailDraft: MutableState<String>
) {
    if (d["notify_email"].isTrue()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // With no recipients the chip row is left out, but the input field still shows.
            if (emails.isNotEmpty()) {
                SettingsFlow(hGap = 6.dp) {
                    FormsEmailChips(emails = emails, scope = scope, defaults = defaults)
                }
            }
            val draft = emailDraft.value
            // The lambda captures emails, so it is keyed on the list; without the key it would
            // keep committing against an outdated list of recipients.
            val onChange = remember(emails, scope) {
                { v: String ->
                    // A typed comma strips the commas and commits the current draft.
                    if (',' in v) {
                        emailDraft.value = v.replace(",", "")
                        commitEmail(emails, emailDraft, scope, defaults)
                    } else {
                        emailDraft.value = v
                    }
                }
            }
            // The keyboard action commits the same draft and is keyed like onChange.
            val onCommit = remember(emails, scope) {
                { commitEmail(emails, emailDraft, scope, defaults) }
            }
            SettingsField(
                label = null,
                value = draft,
                onValueChange = onChange,
                placeholder = "Add an email and press Enter",
                keyboardType = KeyboardType.Email,
                capitalization = KeyboardCapitalization.None,
                onAction = onCommit
            )
        }
    }
}
