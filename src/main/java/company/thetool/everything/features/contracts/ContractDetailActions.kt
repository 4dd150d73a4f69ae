/*
 * Renders the action row of a contract detail screen, choosing buttons from the document's status,
 * whether it is external, the count of unsigned signers and the loaded purchase order. The class
 * keeps no state of its own: each MutableState it receives belongs to the calling screen and is
 * passed on to top-level functions such as send, remind, download, generateInvoice,
 * cancelContractDocument and askDelete. The busy state names the action in progress ("send", "all"
 * or "invoice"), and one string drives the labels of several buttons. Content extends
 * FlowRowScope, so it must be called inside a FlowRow. The delete button at the end is shown for
 * every status.
 */
package company.thetool.everything.features.contracts

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only the MutableState fields are re-read on recomposition; plain values such as status, unsigned
 * and external are fixed per instance, so a change to them needs a new instance.
 */
class ContractDetailActions(
    private val external: Boolean,
    private val status: String,
    private val nav: AppNav,
    private val id: String,
    private val scope: CoroutineScope,
    private val unsigned: Int,
    private val context: Context,
    private val d: J,
    private val recipients: MutableState<List<J>>,
    private val busy: MutableState<String?>,
    private val missing: MutableState<Boolean>,
    private val redirectPO: MutableState<String?>,
    private val doc: MutableState<J?>,
    private val po: MutableState<J?>,
    private val audit: MutableState<List<J>>,
    private val cc: MutableState<List<J>>,
    private val tags: MutableState<List<J>>,
    private val contacts: MutableState<List<J>>,
    private val companies: MutableState<List<J>>,
    private val customer: MutableState<J?>,
    private val myEmail: MutableState<String>,
    private val editingField: MutableState<String?>,
    private val title: MutableState<String>,
    private val descriptionText: MutableState<String>,
    private val signingOrigin: MutableState<String>,
    private val confirm: MutableState<CConfirm?>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Only documents that are not external can be prepared, and only before completion; status
        // "draft" gives "Prepare", status "sent" gives "Edit".
        if (!external && (status == "draft" || status == "sent")) {
            OatButton(
                if (status == "sent") "Edit" else "Prepare", Icon.edit,
                onClick = { nav.open("/contracts/$id/prepare") },
            )
            // With an empty recipient list no send button is drawn at all, so sending always has
            // at least one recipient.
            if (recipients.value.isNotEmpty()) {
                // sending is true only while busy holds "send", which switches both the label and
                // the loading state.
                val sending = busy.value == "send"
                CPrimaryButton(
                    if (sending) "Sending..." else if (status == "sent") "Resend" else "Send",
                    Icon.sendMail, loading = sending,
                    onClick = {
                        send(
                            scope, busy, id, missing, redirectPO, doc, po,
                            recipients, audit, cc, tags, contacts, companies,
                            customer, myEmail, editingField, title,
                            descriptionText, signingOrigin,
                        )
                    },
                )
            }
        }

        // Hidden when unsigned is 0; the null last argument to remind is what separates this
        // button from a single-recipient reminder call.
        if (!external && status == "sent" && unsigned > 0) {
            OatButton(
                if (busy.value == "all") "Sending..." else "Remind All", Icon.bell,
                onClick = { remind(scope, busy, id, null) },
            )
        }

        // Each menu item passes a list of parts to download, so "Download All" asks for both
        // "signed" and "certificate" in one call.
        if (status == "completed") {
            GlassMenu(
                trigger = { MIcon(Icon.download, 16) },
            ) {
                item("Signed Document", Icon.navContracts) {
                    download(scope, doc, busy, id, context, listOf("signed"))
                }
                item("Audit Trail Certificate", Icon.lock) {
                    download(scope, doc, busy, id, context, listOf("certificate"))
                }
                divider()
                item("Download All", Icon.download) {
                    download(scope, doc, busy, id, context, listOf("signed", "certificate"))
                }
            }
        }

        // A signed purchase order that isn't itself an invoice can be invoiced.
        val po = po.value
        if (po != null && po["doc_type"].text != "invoice" && po["status"].text == "signed") {
            OatButton(
                if (busy.value == "invoice") "Generating..." else "Generate invoice",
                Icon.navFinance,
                onClick = { generateInvoice(scope, busy, nav, "/api/purchase-orders/${po["id"].text}/create-invoice", externalDoc = false) },
            )
        }
        // Shares the busy key "invoice" with the purchase-order button, but only one of the two
        // can show, because this one needs po to be null.
        if (external && po == null && status == "completed") {
            // A completed external document without a purchase order is
            // invoiced from the document itself.
            OatButton(
                if (busy.value == "invoice") "Reading contract..." else "Generate invoice",
                Icon.navFinance,
                onClick = { generateInvoice(scope, busy, nav, "/api/documents/$id/create-invoice", externalDoc = true) },
            )
        }

        // A sent document can be cancelled: its signing links stop working.
        if (!external && status == "sent") {
            // The title falls back to "Untitled" when d has no title text.
            OatButton("Cancel document", Icon.x, onClick = {
                confirm.value = CConfirm("Cancel document?", "\u201c${d["title"].text ?: "Untitled"}\u201d can no longer be signed.", "Cancel document") {
                    // The confirmation lambda launches the cancellation in scope rather than
                    // running it from composition.
                    scope.launch {
                        cancelContractDocument(id, missing, redirectPO, doc, this@ContractDetailActions.po, recipients, audit, cc, tags,
                            contacts, companies, customer, myEmail, editingField, title, descriptionText, signingOrigin)
                    }
                }
            })
        }

        // Delete button.
        Box(
            Modifier.size(34.dp).background(Palette.danger, CircleShape)
                .tap { Haptic.light(); askDelete(nav, scope, id, missing, redirectPO, doc, this@ContractDetailActions.po, recipients, audit, cc, tags, contacts, companies, customer, myEmail, editingField, title, descriptionText, signingOrigin, confirm, d) },
            contentAlignment = Alignment.Center,
        ) { IconView(Icon.trash, 15.dp, tint = Color.White) }
    }
}
