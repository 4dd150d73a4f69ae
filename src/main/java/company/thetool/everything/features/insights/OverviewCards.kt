package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav

@Composable
fun ColumnScope.OverviewTicketsCard(
    unresolved: List<J>,
    stageBy: Map<String, J>,
    nav: AppNav,
) {
    // Only the first seven tickets are listed, in their given order.
    val shown = unresolved.take(7)
    Text(
        "Tickets",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = 4.dp),
    )
    if (shown.isEmpty()) {
        Text("No open tickets.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        OverviewScrollArea {
            shown.forEach { ticket ->
                val requester = ticket["requester"].one
                val company = ticket["company"].one
                // Null when stageBy has no entry for this ticket's stage; StageDot receives that
                // null.
                val stage = stageBy[ticket["stage"].str]
                val priority = ticket["priority"].str
                // A ticket without id text still renders, but clicking it does nothing.
                OverviewRowButton(
                    onClick = { ticket["id"].text?.let { nav.open("/tickets/$it") } },
                ) {
                    // Subtitle uses the requester's name, then email, then empty when there is no
                    // requester; blank priority shows as "normal".
                    OverviewRowContent(
                        title = ticket["subject"].str.ifEmpty { "(no subject)" },
                        subtitle = requester
                            ?.let { it["name"].str.ifEmpty { it["email"].str } }
                            .orEmpty(),
                        trailing = company?.get("name")?.str.orEmpty(),
                        leading = {
                            PriorityGlyph(priority.ifEmpty { "normal" })
                            StageDot(stage)
                        },
                    )
                }
            }
        }
    }
}
