/*
 * Shows a company search picker in a column, using the shared company state as both the selected
 * id and the only recent entry.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonObject

internal class RecordAnchoredPanel(
    private val company: MutableState<JsonObject?>,
    private val picking: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.invoke() {
        RecordSearchPicker(
            searchPlaceholder = "Search companies...",
            selectedId = company.value?.id,
            clearText = "No company",
            recents = listOfNotNull(company.value),
            search = remember { RecordCompanySearch() },
            onSelect = { picking.value = false; company.value = it },
        )
    }

}
