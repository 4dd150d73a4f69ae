/*
 * Renders the payment part of a purchase order form. It reads the chosen method from the store and
 * shows bank-detail fields, checkout-link fields or both. Bank fields edit the shared draft map
 * and write to the store through commitBank, either from the focus listener or when a focused
 * field leaves composition. Other fields go through POFieldsSheetField. The locked flag blocks
 * method changes and bank-field typing, and it hides the Stripe button.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.automation.OptionMenu
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun ColumnScope.PaymentMethodSection(
    store: PurchaseOrderStore, locked: Boolean, bankDraft: SnapshotStateMap<String, String>,
) {
    // A missing method text falls back to "link", so an order with no method set shows only the
    // checkout fields.
    val method = store.get("payment_method").text ?: "link"
    Text(
        "How the customer pays. Empty fields are hidden on the invoice.",
        style = Type.caption,
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Payment method", style = Type.sans(12.sp, color = Palette.secondary))
        OptionMenu(
            options = listOf(
                "link" to "Checkout link + discount code",
                "bank" to "Bank details",
                "both" to "Both",
            ),
            value = method,
            onSelect = { if (!locked) store.patch(mapOf("payment_method" to it)) },
        )
    }
    // Any value other than "link" shows bank details, so "bank", "both" and any unknown text all
    // reach this block.
    if (method != "link") {
        // Bank-details block.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .clip(ContinuousShape(12.dp))
                .background(Palette.ground)
                .padding(10.dp),
        ) {
            Text("Bank details", style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
            // bank holds the stored values. A draft entry for the same key wins over it, so typing
            // that is not yet committed survives recomposition.
            PurchaseOrderStore.bank(store.get("payment_bank_details")).let { bank ->
                PurchaseOrderStore.bankKeys.forEach { key ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(key.label, style = Type.sans(12.sp, color = Palette.secondary))
                        // The state is kept as an object, not only as a delegate, so
                        // BankFocusListener gets the same state that the dispose check reads
                        // through focused.
                        val focusedState = remember { mutableStateOf(false) }
                        var focused by focusedState
                        // rememberUpdatedState keeps this lambda current, so the dispose callback
                        // commits the latest draft and bank values rather than those from the
                        // first composition. An empty string is committed when neither map holds
                        // the key.
                        val commit = rememberUpdatedState { store.commitBank(key.key, bankDraft[key.key] ?: bank[key.key] ?: "") }
                        // Closing the sheet while the field has focus commits the draft, as leaving it does.
                        DisposableEffect(key.key) { onDispose { if (focused) commit.value() } }
                        CWellField(
                            placeholder = key.placeholder,
                            value = bankDraft[key.key] ?: bank[key.key] ?: "",
                            // Commit the draft once the field loses focus.
                            modifier = Modifier.onFocusChanged { BankFocusListener(store, key, bankDraft, bank, focusedState)(it) },
                            onValueChange = { if (!locked) bankDraft[key.key] = it },
                        )
                    }
                }
            }
        }
    }
    // "bank" alone hides the checkout link, the Stripe button and the discount code. "both" shows
    // them together with the bank block.
    if (method != "bank") {
        POFieldsSheetField("Checkout link", "payment_checkout_link", store, locked, placeholder = "https://buy.stripe.com/…", keyboard = KeyboardType.Uri)
        if (!locked) OatButton(
            label = if (store.busy == "stripe") "Generating…" else "Generate link with Stripe",
            icon = Icon.link,
        ) { store.generatePaymentLink() }
        POFieldsSheetField("Discount code", "payment_discount_code", store, locked, placeholder = "e.g. EQWOY36")
    }
    // Instructions are shown for every payment method.
    POFieldsSheetField("Instructions", "payment_instructions", store, locked, placeholder = "e.g. Use the discount code above in the coupon section…", multiline = true)
}
