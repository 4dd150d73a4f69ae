/*
 * Shows the entity menu's face: the label of the entity whose id equals store.selectedEntity, or
 * placeholder text when no entity matches.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable
import company.thetool.everything.features.automation.SelectFace

@Composable
internal fun EntityLabel(store: PurchaseOrderStore) {
    val e = store.entities.firstOrNull { it["id"].text == store.selectedEntity }
    val label = e?.let(store::entityLabel)
    SelectFace(
        label = label ?: "Select an entity",
        placeholder = label == null,
    )
}
