/*
 * Lays out the purchase order's terms inside a column: an optional effective date picker, an
 * initial term field, an auto-renew switch and a payment-due field, ending with a caption about
 * tax. Each control reads and writes its own key in the shared PurchaseOrderStore and receives the
 * locked flag. The date picker also shares the caller's datePick state.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.automation.AreaToggle
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class PurchaseOrderTermsSection(
    private val store: PurchaseOrderStore,
    private val locked: Boolean,
    private val datePick: MutableState<String>,
) {
    @Composable
    context(_: ColumnScope)
    operator fun invoke() {
        poFieldsSheetDateButton(
            store, locked, datePick,
            label = "Effective date (optional)", field = "effective_date",
        )
        poFieldsSheetField(
            store, locked, "One (1) year", "term_length", "Initial term",
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Auto-renew", modifier = Modifier.weight(1f), style = Type.sans(15.sp, color = Palette.ink))
            // Auto-renew is on unless the stored value says otherwise
            val autoRenew = store.get("auto_renew").takeUnless { it.isNull }?.bool ?: true
            AreaToggle(
                checked = autoRenew,
                onCheckedChange = remember(store) { { checked -> store.patch(mapOf("auto_renew" to checked)) } },
                tint = Palette.ink,
                enabled = !locked,
            )
        }
        poFieldsSheetField(
            store, locked, "30", "payment_due_days", "Payment due (days)",
            keyboardType = KeyboardType.Number,
            onCommit = remember(store) {
                {
                    // The commit callback rewrites the text as a non-negative integer: "-5"
                    // becomes 0, "abc" or an empty value becomes 0, and "45" stays 45.
                    val days = store.get("payment_due_days").string?.toIntOrNull() ?: 0
                    store.patch(mapOf("payment_due_days" to maxOf(0, days)))
                }
            },
        )
        Text("Tax rate is set next to the Total under Products.", style = Type.caption)
    }
}
