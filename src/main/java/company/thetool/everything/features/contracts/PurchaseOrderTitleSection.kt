/*
 * Renders the purchase order title as one field bound to the store's "title" key, with the store's
 * default title as its placeholder.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class PurchaseOrderTitleSection(
    private val store: PurchaseOrderStore,
    private val locked: Boolean,
) {
    @Composable
    context(_: ColumnScope)
    operator fun invoke() {
        poFieldsSheetField(store, locked, placeholder = store.defaultTitle, field = "title")
    }
}
