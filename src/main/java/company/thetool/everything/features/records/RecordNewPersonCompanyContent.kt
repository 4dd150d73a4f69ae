/*
 * Shows a company picker field that opens an anchored panel holding a searchable company list.
 * Picking an entry closes the panel and writes the chosen JsonObject into the caller's company
 * state. The panel's open flag is local and is read and written only through readOpen and
 * writeOpen.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.AnchoredPanel
import kotlinx.serialization.json.JsonObject

@Composable
internal fun RecordNewPersonCompanyContent(company: MutableState<JsonObject?>) {
    // Held only by this composable, so the panel starts closed whenever this content enters
    // composition.
    val open = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        RecordPickerField(onClick = { writeOpen(open, true) }) { CompanyPickerLabel(company) }
        AnchoredPanel(
            expanded = readOpen(open),
            onDismiss = { writeOpen(open, false) },
            width = 280.dp,
        ) {
            // Recomputed on each recomposition, so the highlighted entry follows the company state
            // and is null when none is set.
            val selectedId = readCompany(company)?.getId()
            // remember keeps one function reference, so the picker gets the same search value on
            // every recomposition.
            val search = remember { ::companySearch }
            RecordSearchPicker(
                searchPlaceholder = "Search companies...",
                selectedId = selectedId,
                emptyText = "No company",
                search = search,
                onSelect = { picked ->
                    writeOpen(open, false)
                    writeCompany(company, picked)
                },
            )
        }
    }
}

private fun readOpen(open: MutableState<Boolean>): Boolean = open.value

private fun writeOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}
