/*
 * Shows a button listing the linked companies' names in list order, or a muted prompt when none
 * are linked. Ids missing from data.companies show "1 linked". Tapping sets linking to "company"
 * for the caller.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordSheetLinkButtonContent(
    private val data: SecretsData,
    private val canEdit: Boolean,
    private val companyIds: MutableState<List<String>>,
    private val linking: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val label = if (companyIds.value.isEmpty()) "Link companies…" else companyIds.value.joinToString(", ") { data.companies[it]?.name ?: "1 linked" }
        WellButton(text = label, muted = companyIds.value.isEmpty(), canEdit = canEdit) { linking.value = "company" }
    }
}
