/*
 * Places POLineItemsEditor for the given store in the column, adding nothing else.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.LineItemsSection(
    store: PurchaseOrderStore
) {
    POLineItemsEditor(store)
}
