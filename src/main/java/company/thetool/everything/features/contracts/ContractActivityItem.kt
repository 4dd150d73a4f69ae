/*
 * Shows the contract's audit and recipient lists as one "Activity" card inside a lazy list,
 * passing both state holders on to ContractActivityContent.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.features.automation.J

internal class ContractActivityItem(
    private val audit: MutableState<List<J>>,
    private val recipients: MutableState<List<J>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        CCard(title = "Activity") {
            ContractActivityContent(audit, recipients)
        }
    }
}
