/*
 * Renders the recipients part of a contract's detail view from state holders the caller passes in,
 * and emits its content straight into the caller's column. The recipients list drives one card per
 * entry, or a prompt to add recipients when the list is empty. While the contract status is
 * "sent", each card gains a remove button and a row of link actions. Copy and remind report
 * through the shared copied and busy holders, and recomposition reads those back to pick the
 * button labels. A carbon-copy list follows, and its edits are written back into cc.
 */
package company.thetool.everything.features.contracts

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.automation.JsonValue
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonNull

/**
 * Sends the user to the contract's prepare route, keyed by the contract id; the "Add recipients"
 * link uses it.
 */
private fun openPrepare(nav: AppNav, id: String) {
    nav.open("/contracts/$id/prepare")
}

/**
 * Opens the signing route in-app for one recipient's signing token; the copied link builds the
 * same path behind the signingOrigin value.
 */
private fun openSign(nav: AppNav, token: String) {
    nav.open("/sign/$token")
}

/**
 * Holds only references to state owned elsewhere, so writes made here or by the helpers it calls
 * are seen by every other reader of the same holders.
 */
class ContractDetailColumnContent(
    val id: String,
    val status: String,
    val recipients: MutableState<List<JsonValue>>,
    val nav: AppNav,
    val scope: CoroutineScope,
    val missing: MutableState<Boolean>,
    val redirectPO: MutableState<String?>,
    val doc: MutableState<JsonValue?>,
    val po: MutableState<JsonValue?>,
    val audit: MutableState<List<JsonValue>>,
    val cc: MutableState<List<JsonValue>>,
    val tags: MutableState<List<JsonValue>>,
    val contacts: MutableState<List<JsonValue>>,
    val companies: MutableState<List<JsonValue>>,
    val customer: MutableState<JsonValue?>,
    val myEmail: MutableState<String>,
    val editingField: MutableState<String?>,
    val title: MutableState<String>,
    val descriptionText: MutableState<String>,
    val signingOrigin: MutableState<String>,
    val confirm: MutableState<CConfirm?>,
    val context: Context,
    val copied: MutableState<String?>,
    val busy: MutableState<String?>,
) {
    /**
     * Declared on ColumnScope so its rows and cards stack as children of whatever column the
     * caller opens.
     */
    @Composable
    fun ColumnScope.Content() {
        // No recipients yet → direct the user to Prepare.
        if (recipients.value.isEmpty()) {
            // Shown only when the list is empty; the loop below then emits no cards.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text("No recipients added yet.", style = Type.secondary)
                Text(
                    "Add recipients",
                    style = Type.secondary.copy(fontWeight = FontWeight.Medium, color = Palette.ink),
                    modifier = Modifier.tap { openPrepare(nav, id) },
                )
            }
        }

        // Recipient cards
        for (r in recipients.value) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(ContinuousShape(14.dp))
                    .background(Palette.ground)
                    .border(1.dp, Palette.hairline.copy(alpha = 0.7f), ContinuousShape(14.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A recipient with no email gives the logo an empty string, while the colour
                    // is passed through and may be null.
                    RecipientLogoView(r.get("email").text ?: "", r.get("color").text)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        Text(r.get("name").text ?: "", maxLines = 1,
                            style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                        Text(r.get("email").text ?: "", maxLines = 1, style = Type.caption)
                    }
                    // delivery status pill, "pending" when the recipient has none
                    RecipientStatusPill(r.get("status").text ?: "pending")
                    // Removal is offered only once the contract is "sent"; askRemove receives
                    // every shared holder together with this recipient's JSON.
                    if (status == "sent") {
                        Box(
                            modifier = Modifier.size(30.dp).tap {
                                Haptic.light()
                                askRemove(
                                    scope, id, missing, redirectPO,
                                    doc, po, recipients, audit, cc, tags, contacts,
                                    companies, customer, myEmail, editingField, title,
                                    descriptionText, signingOrigin, confirm, r,
                                )
                            },
                            contentAlignment = Alignment.Center,
                        ) { IconView(Icon.trash, 14.dp, tint = Palette.secondary) }
                    }
                }
                // Link actions row: Copy signing link · Open · Remind (once sent)
                val myRToken = r.get("signing_token").text
                // Both conditions must hold, so a sent contract whose recipient has no signing
                // token shows that card without any link actions.
                if (status == "sent" && myRToken != null) {
                    // This id is the key compared against the copied and busy holders; a missing
                    // id becomes an empty string.
                    val rId = r.get("id").text ?: ""
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // copied holds one recipient id at a time, so only the matching card flips
                        // its label; with copied set to "r2", only the card whose id is "r2" shows
                        // "Copied!" and the check icon.
                        val isCopied = copied.value == rId
                        SmallAction(
                            if (isCopied) "Copied!" else "Copy Link",
                            if (isCopied) Icon.check else Icon.copy,
                        ) {
                            // The link is the signingOrigin value, then "/sign/", then the token.
                            // A recipient whose raw JSON is null is handed over as JsonNull.
                            copyRecipient(context, "${signingOrigin.value}/sign/$myRToken", rId, r.raw ?: JsonNull, scope, copied, busy)
                        }
                        SmallAction("Open", Icon.externalLink) { openSign(nav, myRToken) }
                        // Remind is hidden once this recipient's own status is "signed", even
                        // though the contract is still "sent".
                        if (r.get("status").text != "signed") {
                            // Reads "Sending..." while busy holds this card's id, and "Remind"
                            // otherwise.
                            SmallAction(
                                if (busy.value == rId) "Sending..." else "Remind",
                                Icon.bell,
                            ) { remind(scope, busy, id, rId) }
                        }
                    }
                }
            }
        }

        // Carbon-copy contacts, editable only while the contract is in
        // draft or sent.
        CCList(id, cc.value, editable = (status == "draft" || status == "sent")) { cc.value = it }
    }
}
