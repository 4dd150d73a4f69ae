/*
 * Renders a removable chip for each recipient address; a chip's remove action patches
 * notify_email_to with the list minus that address.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun FormsEmailChips(
    emails: List<String>,
    scope: CoroutineScope,
    defaults: MutableState<SJ>
) {
    for (e in emails) {
        val onRemove = remember(scope, emails, e) {
            {
                // Filtering drops every equal entry, so duplicate addresses are removed together.
                patch(scope, defaults, mapOf("notify_email_to" to emails.filter { it != e }))
            }
        }
        FormsEmailChip(label = e, onRemove = onRemove)
    }
}
