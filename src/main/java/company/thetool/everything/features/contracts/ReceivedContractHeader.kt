/*
 * Renders a received contract's header from a J document, reading each field by key and
 * substituting a default when a field has no text.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

// Header of a received contract: title, status, description, sender line and the view/download actions.
@Composable
fun ReceivedContractItem(
    doc: J,
    senderName: String,
    senderEmail: String,
    signed: Boolean,
    nav: AppNav,
    token: String,
    id: String,
) {
    Column(
        modifier = Modifier.padding(horizontal = Metrics.gutter),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(doc.get("title").text ?: "", style = Type.sans(24.sp, FontWeight.Bold, Palette.ink))
        // A document with no status text is shown as "sent".
        DocumentStatusPill(doc.get("status").text ?: "sent")
        // The description line is added only when the field has text, so no empty Text joins the
        // column.
        doc.get("description").text?.let { Text(it, style = Type.secondary) }
        Text("Sent by $senderName ($senderEmail) · ${CDate.long(doc.get("created_at").date)}",
            style = Type.caption)
        // The two buttons are decided independently, so this row may hold none, one or both.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shown only when signed is true; for example, token "abc" opens "/sign/abc".
            if (signed) OatButton("View Document", icon = Icon.eye, onClick = { nav.open("/sign/$token") })
            // Only the exact status "completed" matches, so a missing status never offers a
            // download even though it displays as "sent".
            if (doc.get("status").text == "completed") {
                // The document's own id wins over the id parameter, and a missing title becomes
                // "Contract" here rather than the empty heading.
                ReceivedDownloadButton(doc.get("id").text ?: id, doc.get("title").text ?: "Contract")
            }
        }
    }
}
