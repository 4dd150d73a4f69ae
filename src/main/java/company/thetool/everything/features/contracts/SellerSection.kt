/*
 * Renders the seller part of the form. A caption comes first, and its wording depends on invoice.
 * Next is an entity menu, shown only when the store has entities, and then three seller fields
 * tied to store keys.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Type

@Composable
fun ColumnScope.SellerSection(
    invoice: Boolean,
    store: PurchaseOrderStore,
    locked: Boolean,
) {
    Text(
        if (invoice) "Shown in the invoice footer." else "Shown as the supplier on the order form.",
        style = Type.caption,
    )
    // With an empty entity list the menu is left out entirely, and only the fields show.
    if (store.entities.isNotEmpty()) {
        GlassMenu(content = { EntityLabel(store) }) {
            for (e in store.entities) {
                item(
                    store.entityLabel(e) + if (e["is_default"].bool) " · default" else "",
                    selected = e["id"].text == store.selectedEntity,
                    onClick = { if (!locked) store.applyEntity(e) },
                )
            }
        }
    }
    field(store, locked, "", "seller_company", "Company / legal name")
    field(store, locked, "", "seller_name", "Contact name")
    field(store, locked, "", "seller_address", "Address", multiline = true)
}
