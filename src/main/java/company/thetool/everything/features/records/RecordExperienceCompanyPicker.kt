/*
 * Wraps the generic record search picker for choosing an experience's company. The chosen hit's id
 * and name go into state owned by the caller.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.RecordExperienceCompanyPicker(
    companyId: MutableState<String?>,
    picking: MutableState<Boolean>,
    companyName: MutableState<String>,
) {
    RecordSearchPicker(
        placeholder = "Search companies...",
        selectedId = companyId.value,
        search = remember { { q -> RecordsService.searchCompanies(q) } },
        onPicked =
            remember {
                { hit ->
                    picking.value = false
                    if (hit != null) {
                        companyId.value = getId(hit)
                        // If the hit has no name, the elvis keeps the name already shown.
                        companyName.value = text(hit, "name") ?: companyName.value
                    }
                }
            },
    )
}
