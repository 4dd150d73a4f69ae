/*
 * Shows a caption and one bold field keyed "notes", which is read-only when locked is true.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.Type

@Composable
internal fun ColumnScope.NotesSection(
    store: PurchaseOrderStore,
    locked: Boolean
) {
    Text("Shown in the Comments box on the invoice.", style = Type.caption)
    // Unlike the other sections' fields, this field is given no value argument.
    POFieldsSheetField(
        store = store, locked = locked,
        label = "e.g. This invoice is for a 6 month subscription\u2026",
        labelShown = "notes", bold = true
    )
}
