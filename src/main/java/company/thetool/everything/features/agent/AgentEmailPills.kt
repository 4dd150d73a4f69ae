/*
 * Emits one 24dp-high ItemPill per To address, in list order, as FlowRowScope content, so it must
 * run inside a FlowRow such as the one in AgentRecipients.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.ItemPill

internal class AgentEmailPills(
    private val to: List<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        for (address in to) ItemPill(address, height = 24.dp)
    }
}
