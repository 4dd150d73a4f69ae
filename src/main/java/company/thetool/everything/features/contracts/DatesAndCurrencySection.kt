/*
 * Lays out the date and currency fields of the purchase order sheet inside a column. When invoice
 * is true, it adds an invoice-number field first and swaps the labels on the two date buttons.
 * Both date buttons share one datePick state, take the same store and locked flag, and split the
 * row evenly through weight(1f).
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.DatesAndCurrencySection(
    invoice: Boolean,
    store: PurchaseOrderStore,
    locked: Boolean,
    datePick: MutableState<String>
) {
    // Non-invoice documents start straight at the dates row.
    if (invoice) {
        POFieldsSheetField(
            store = store, locked = locked,
            label = "INV-0001", labelShown = "po_number",
            value = "Invoice number"
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier
    ) {
        // The "issue_date" key stays the same in both modes, so only the visible label changes.
        POFieldsSheetDateButton(
            store, locked, datePick,
            if (invoice) "Invoice date" else "Issue date", "issue_date",
            Modifier.weight(1f)
        )
        // Likewise, "due_date" is used for both "Due date" and "Expiration date".
        POFieldsSheetDateButton(
            store, locked, datePick,
            if (invoice) "Due date" else "Expiration date", "due_date",
            Modifier.weight(1f)
        )
    }
    // The currency field is shown in both modes, with "USD" passed as its label.
    POFieldsSheetField(
        store = store, locked = locked,
        label = "USD", labelShown = "currency",
        value = "Currency"
    )
}
