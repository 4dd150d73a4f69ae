/*
 * Fills a lazy column with one of three bodies: an unavailable panel, a loading line, or the
 * contract itself. The contract body shows a signing prompt when one applies, then the document,
 * the recipients and the audit log. `doc` and `me` select the branch, while `data` supplies the
 * recipient list, audit log and sender details.
 */
package company.thetool.everything.features.contracts

import androidx.compose.material3.Text
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.AppNav

/** The pull-to-refresh body: signing prompt → document → signers → audit trail, or the unavailable and loading states. */
@Composable
internal fun BoxScope.ReceivedContractContent(
    padding: PaddingValues,
    unavailable: MutableState<Boolean>,
    data: MutableState<J?>,
    id: String,
    doc: J?,
    nav: AppNav,
    me: J?,
) {
    // Insets from the enclosing scaffold are extended by 12dp at the top and 40dp at the bottom.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = padding.calculateTopPadding() + 12.dp,
            bottom = padding.calculateBottomPadding() + 40.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        when {
            // The error panel shows only while no document is held, so an already loaded contract
            // stays visible even if `unavailable` turns true.
            unavailable.value && doc == null -> item {
                Panel {
                    Text("Contract unavailable", style = Type.body, color = Palette.ink)
                    Text(
                        "This signing link is invalid or has been cancelled.",
                        style = Type.caption,
                        color = Palette.tertiary,
                    )
                }
            }

            // Loading continues until both the document and the current recipient's record exist.
            doc == null || me == null -> item {
                Text("Loading contract…", color = Palette.tertiary, modifier = Modifier.padding(8.dp))
            }

            else -> {
                // Assumes `data.value` is set whenever `doc` and `me` are non-null; otherwise this
                // throws.
                val d = data.value!!
                val recipients = d["recipients"].array
                val auditLogs = d["auditLogs"].array
                val senderName = d["senderName"].text ?: "Unknown"
                val senderEmail = d["senderEmail"].text ?: ""
                // Only an exact "signed" status counts, so any other or missing status keeps the
                // document interactive.
                val isSigned = me["status"].text == "signed"
                // A missing token becomes an empty string rather than null.
                val token = me["signing_token"].text ?: ""

                // A recipient who has signed, or a contract whose status is not "sent" (for
                // example "draft"), gets no prompt.
                if (!isSigned && doc["status"].text == "sent") {
                    item { SigningPrompt(nav, token, senderName) }
                }

                item {
                    DocumentPanel(
                        contract = doc,
                        signerName = senderName,
                        signerEmail = senderEmail,
                        isInteractive = !isSigned,
                        nav = nav,
                        token = token,
                        contractId = id,
                    )
                }
                // The audit list also takes the recipients array.
                item { RecipientsList(recipients, me) }
                item { AuditLogList(auditLogs, recipients) }
            }
        }
    }
}
