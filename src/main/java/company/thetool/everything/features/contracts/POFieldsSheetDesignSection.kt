/*
 * Delegates the whole section to PODesignEditor, passing the shared store through unchanged.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable

@Composable
internal fun POFieldsSheetDesignSection(store: PurchaseOrderStore) {
    PODesignEditor(store)
}
