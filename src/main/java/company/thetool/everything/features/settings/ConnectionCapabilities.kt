/*
 * Renders the Mercury connection's permissions from the settings JSON as one row per capability,
 * then adds notes below them. Each row's allowed state comes from a flag in conn, and the
 * direct-send row appears only when directSendEnabled is true. When authMethod is "oauth" and the
 * payment, invoice or metadata flag reads false, a sign-in hint follows. For managers, that hint
 * includes a link whose only effect is to set dialogOpen to true, leaving the caller to show the
 * token dialog. A webhook error, when present, adds a note about polling.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

// Lists what the Mercury connection may do; when sign-in leaves something out, points to using an API token.
@Composable
fun ColumnScope.ConnectionCapabilities(conn: SettingsJson, canManage: Boolean, dialogOpen: MutableState<Boolean>) {
    Text("What this connection can do", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), modifier = Modifier.padding(bottom = 2.dp))
    // Reading is shown as allowed for every connection, without checking any flag.
    CapabilityRow("Read balances and transactions", allowed = true)
    CapabilityRow("Request payments and wires", allowed = conn["canRequestPayments"].bool)
    if (conn["directSendEnabled"].isTrue) {
        CapabilityRow("Send domestic payments directly", allowed = conn["canSendDirect"].bool)
    }
    CapabilityRow("Save categories, notes and receipts to Mercury", allowed = conn["canWriteMetadata"].bool)
    CapabilityRow("Send invoices", allowed = conn["canInvoice"].bool)
    val oauth = conn["authMethod"].string
    // Direct sending is not part of this check, so a false canSendDirect alone never brings up the
    // sign-in hint.
    val limited = conn["canRequestPayments"].bool == false || conn["canInvoice"].bool == false || conn["canWriteMetadata"].bool == false
    if (oauth == "oauth" && limited) {
        Column(
            modifier = Modifier.padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                "Mercury's sign-in doesn't cover everything yet. To unlock what shows as not " +
                    "allowed, connect an API token that includes it instead.",
                style = Type.sans(12.sp, color = Palette.secondary),
            )
            // Without manage rights, the hint still appears but has no link.
            if (canManage) {
                Text(
                    "Use an API token",
                    style = Type.sans(12.sp, color = Palette.secondary).copy(
                        textDecoration = TextDecoration.Underline,
                    ),
                    modifier = Modifier.tap { dialogOpen.value = true },
                )
            }
        }
    }
    val webhookError = conn["webhookError"].text
    // Only a non-null webhook error adds this note, and its text is placed inside the parentheses.
    if (webhookError != null) {
        Text(
            "Live updates are off ($webhookError), so Everything checks Mercury every 15 minutes instead.",
            style = Type.sans(12.sp, color = Palette.secondary),
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
