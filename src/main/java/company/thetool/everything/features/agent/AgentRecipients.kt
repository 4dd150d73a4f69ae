/*
 * Picks between a muted placeholder and wrapped address pills, depending only on whether the To
 * list is empty.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Type

/** To recipients as address pills, or muted "No recipient". */
internal class AgentRecipients(
    private val to: List<String>,
    private val muted: Color,
) {
    @Composable
    operator fun invoke() {
        if (to.isEmpty()) {
            Text("No recipient", style = Type.sans(13.sp, color = muted))
        } else {
            // Pills wrap onto new lines with 4dp gaps both across and down; AgentEmailPills is
            // built anew on each composition, and its Content runs in this FlowRow's scope.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) { AgentEmailPills(to).apply { Content() } }
        }
    }
}
