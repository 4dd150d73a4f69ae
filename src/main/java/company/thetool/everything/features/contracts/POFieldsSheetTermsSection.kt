/*
 * Lays out the terms section: a terms URL field, a multiline terms_and_conditions field and, when
 * unlocked, buttons to insert stock copy or save the terms to the entity. Every edit goes through
 * the shared PurchaseOrderStore. The URL is written with saveTermsUrl when focus leaves its field,
 * or when the composable is disposed while the field still has focus. With no selected entity the
 * URL field is dimmed to half alpha and ignores input, and the save button is disabled.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun POFieldsSheetTermsSection(locked: Boolean, store: PurchaseOrderStore) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The label gains " (saved to entity)" only while the store has a selected entity.
        Text(
            "Terms of service link${if (store.selectedEntity != null) " (saved to entity)" else ""}",
            style = Type.sans(fontSize = 12.sp, color = Palette.secondary)
        )
        // Tracks focus so the URL is saved once the field loses it.
        val termsUrlFocused = remember { mutableStateOf(false) }
        // Closing the sheet while the field has focus saves the URL, as leaving it does.
        DisposableEffect(Unit) { onDispose { if (termsUrlFocused.value) store.saveTermsUrl() } }
        // The save runs before the focus flag is updated, so it fires only when focus goes from
        // held to lost. The alpha change is purely visual; the onValueChange guard is what drops
        // input when locked or when no entity is selected.
        CWellField("example.com/terms", store.termsUrl, KeyboardType.Uri, modifier = Modifier.alpha(if (store.selectedEntity != null) 1f else 0.5f).onFocusChanged { state -> if (termsUrlFocused.value && !state.hasFocus) store.saveTermsUrl(); termsUrlFocused.value = state.hasFocus }, onValueChange = { value -> if (store.selectedEntity != null && !locked) store.termsUrl = value })
        POFieldsSheetField(
            store,
            locked,
            "Defaults to your stock terms. Tap \u201cUse stock copy\u201d to insert and edit.",
            "terms_and_conditions",
            multiline = true
        )
        // When locked, both buttons are removed from the layout rather than shown disabled.
        if (!locked) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OatButton("Use stock copy", onClick = { store.useStockTerms() })
                OatButton("Save for future", enabled = store.selectedEntity != null, onClick = { store.saveTermsToEntity() })
            }
        }
    }
}
