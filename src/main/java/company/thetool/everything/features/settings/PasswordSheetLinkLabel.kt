/*
 * Renders the password sheet's linked-people button. When no contact ids are held it shows a
 * placeholder prompt; otherwise it shows a comma-joined list of contact names. Tapping it sets the
 * shared linking state to "person".
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordSheetLinkLabel(
    private val data: SecretsData,
    private val canEdit: Boolean,
    private val contactIdsState: MutableState<List<String>>,
    private val linking: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        val label = if (contactIdsState.value.isEmpty()) "Link people…"
        else contactIdsState.value.joinToString(", ") { id -> data.contacts[id]?.name ?: "1 linked" }
        WellButton(label, placeholder = contactIdsState.value.isEmpty(), canEdit = canEdit) {
            linking.value = "person"
        }
    }
}
