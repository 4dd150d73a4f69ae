/*
 * Renders the single Fees row of a purchase order, using the record and the store's currency.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.features.automation.J

private class PODocumentViewFees(
    private val element: J,
    private val store: PurchaseOrderStore,
    private val theme: POTheme,
    private val ink: Color,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // Custom fees_terms text takes priority. Otherwise POCopy.fees builds wording from
        // payment_due_days truncated to an Int (45.9 becomes 45), with 30 days used when the field
        // gives no number.
        PODocumentViewKv(
            theme = theme,
            ink = ink,
            label = "Fees",
            value = element["fees_terms"].text
                ?: POCopy.fees(element["payment_due_days"].double?.toInt() ?: 30, store.currency),
        )
    }
}

@Composable
internal fun ColumnScope.feesContent(r: J, store: PurchaseOrderStore, theme: POTheme, ink: Color) = PODocumentViewFees(r, store, theme, ink)(this)
