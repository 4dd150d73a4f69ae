package company.thetool.everything.features.support

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import company.thetool.everything.nav.AppNav

// The contracts card; each row shows its status as a pill when one is set.
@Composable
internal fun ColumnScope.DocumentsSection(data: CustomerDetailData, nav: AppNav) {
    // Returning here makes the empty note the card's only content.
    if (data.documents.isEmpty()) { SupportQuiet("No contracts linked yet."); return }
    // A missing title shows as "Untitled", and a row with no status gets no trailing pill.
    data.documents.forEach { d ->
        SupportEntityLine(title = d.title ?: "Untitled", subtitle = SupportFormat.relative(d.createdAt),
            onClick = { nav.open("/contracts/${d.id}") },
            trailing = { d.status?.let { SupportPill { SupportPillText(SupportFormat.titled(it)) } } }) {
            DocumentLineContent()
        }
    }
}
