/*
 * Renders the contract's signers section as a composable that draws one card per side, seller then
 * buyer, listing that side's signers from the store. Removals and additions go straight to
 * PurchaseOrderStore through removeSigner and addSigner. Unsaved manual entries live in the
 * caller-owned snapshot maps, keyed by side. The search button hands off by setting the shared
 * picker state. When locked, all add and remove controls are hidden and only the lists show. A CC
 * list follows the two cards only when the store's document_id field has non-null text.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

// region Signers

internal class SignersSectionContent(
    private val store: PurchaseOrderStore,
    private val locked: Boolean,
    private val signerName: SnapshotStateMap<String, String>,
    private val signerEmail: SnapshotStateMap<String, String>,
    private val picker: MutableState<POPicker?>,
) {
    @Composable
    operator fun invoke(section: ColumnScope) = with(section) {
        Text("Assign who signs each block. Each signer with an email gets their own signature box in the contract and a signing link when you send.",
            style = Type.caption)
        for (side in listOf("seller", "buyer")) {
            Column(Modifier.fillMaxWidth().clip(ContinuousShape(12.dp)).background(Palette.ground).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (side == "seller") "Seller signers" else "Customer signers",
                    style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink))
                // The index i counts within the filtered list for this side, so colours restart
                // for each card. For example, the first buyer gets CRecipientColors.at(0) even if
                // two sellers come before it.
                store.signers.filter { it.side == side }.forEachIndexed { i, signer ->
                    Row(Modifier.fillMaxWidth().border(1.dp, Palette.hairline, ContinuousShape(10.dp)).padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        RecipientLogoView(signer.email ?: "", CRecipientColors.at(i))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            // The non-empty check on the user's own email stops a signer with no
                            // email, compared as "", from being marked as you when the user's
                            // email is also empty. The comparison ignores case.
                            val isMe = store.me.email.isNotEmpty() && (signer.email ?: "").equals(store.me.email, ignoreCase = true)
                            Text(buildAnnotatedString {
                                // The label falls back from name to email to the literal "Signer".
                                append(signer.name ?: signer.email ?: "Signer")
                                if (isMe) { withStyle(SpanStyle(color = Palette.secondary)) { append("  (you)") } }
                            }, maxLines = 1, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                            signer.email?.let { Text(it, maxLines = 1, style = Type.caption) }
                        }
                        if (!locked) Box(Modifier.size(30.dp).tap { Haptic.light(); store.removeSigner(signer) },
                            contentAlignment = Alignment.Center) {
                            IconView(Icon.trash, 14.dp, color = Palette.secondary) }
                    }
                }
                if (!locked) {
                    // The check runs over all signers, not just sellers. So the button also
                    // disappears if the user's email, ignoring case, is already a buyer signer.
                    if (side == "seller" && store.me.email.isNotEmpty() &&
                        store.signers.none { (it.email ?: "").equals(store.me.email, ignoreCase = true) }) {
                        OatButton("Add Myself as Signer", Icon.user) { store.addSigner("seller", store.me.name, store.me.email) }
                    }
                    // Only the picker state is set here, tagged with this side. Adding the chosen
                    // person is left to whatever observes picker.
                    OatButton("Search people...", Icon.search) { picker.value = POPicker.Signer(side) }
                    Text("OR ADD MANUALLY", style = Type.sans(10.sp, FontWeight.Medium, Palette.secondary)
                        .copy(letterSpacing = 0.6.sp))
                    // Drafts are keyed by side, so the seller and buyer inputs never share text. A
                    // side with no entry yet reads as empty.
                    CWellField("Jane Smith", signerName[side] ?: "") { signerName[side] = it }
                    CWellField("jane@example.com", signerEmail[side] ?: "", keyboard = KeyboardType.Email) { signerEmail[side] = it }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Spacer(Modifier.weight(1f))
                        OatButton("Add", Icon.plus) {
                            // Both trimmed values must be non-empty, otherwise the tap does
                            // nothing and the drafts stay. For example, name " Jane " with an
                            // empty email adds nobody.
                            val n = (signerName[side] ?: "").trim(); val em = (signerEmail[side] ?: "").trim()
                            // Both drafts for this side are cleared only after a successful add.
                            if (n.isNotEmpty() && em.isNotEmpty()) { store.addSigner(side, n, em); signerName[side] = ""; signerEmail[side] = "" }
                        }
                    }
                }
            }
        }
        // The list is editable only when not locked, and each change is written back by replacing
        // store.cc.
        store.get("document_id").text?.let { docID -> CCList(docID, store.cc, !locked) { store.cc = it } }
    }
}

// endregion
