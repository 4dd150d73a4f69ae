/*
 * Builds the templates screen as one lazy column: a tab switcher row first, then content chosen by
 * the store's loaded flag and the shared tab value. Until loading finishes it shows pending
 * placeholder cards, and afterwards it hands the list off to messaging or contracts. The row,
 * sheet and confirm state holders belong to the caller and are passed down.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav

@Composable
fun BoxScope.TemplatesContent(padding: PaddingValues,
    nav: AppNav,
    store: TemplatesStore,
    openRow: MutableState<String?>,
    tab: MutableState<String>,
    sheet: MutableState<TemplateSheet?>,
    confirm: MutableState<CConfirm?>) {
    // Top and bottom spacing come from the scaffold padding, with 60.dp added to the bottom.
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 60.dp)) {
        item {
            TabSwitcherItem(tab = tab)
        }
        // Placeholder cards while templates are still loading
        if (!store.loaded && tab.value == "emails") {
            item {
                // Three pending mail cards are built from the first three samples, so SAMPLES must
                // hold at least three entries or indexing throws.
                MailTemplateCard(null, MailTemplatePreset.SAMPLES[0], null, null, {}, null, {}, {}, true)
            }
            item {
                MailTemplateCard(null, MailTemplatePreset.SAMPLES[1], null, null, {}, null, {}, {}, true)
            }
            item {
                MailTemplateCard(null, MailTemplatePreset.SAMPLES[2], null, null, {}, null, {}, {}, true)
            }
        } else if (!store.loaded) {
            item {
                // While loading, the contracts tab, or any tab other than "emails", shows two
                // empty pending contract cards.
                ContractTemplateCard(title = "", description = null, metadata = null, pending = true)
            }
            item {
                ContractTemplateCard(title = "", description = null, metadata = null, pending = true)
            }
        } else {
            if (tab.value == "emails") {
                // The callbacks are, in order: open the sheet with the chosen template, ask to
                // delete a template, and ask to delete by template and name; both deletes go
                // through the confirm state.
                messaging(store, openRow, nav::open, { p ->
                    sheet.value = p
                }, { p ->
                    askDeleteTemplate(store, confirm, p)
                }, { tpl, name ->
                    askDelete(store, confirm, tpl, name)
                })
            } else {
                contracts(store, nav::open)
            }
        }
    }
}
