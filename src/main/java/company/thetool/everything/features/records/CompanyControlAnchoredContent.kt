package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonObject

class CompanyControlAnchoredContent(
    private val company: JsonObject?,
    private val excludeId: String,
    private val onPick: (JsonObject?) -> Unit,
    private val open: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        RecordSearchPicker(
            placeholder = "Search companies...",
            selectedId = company?.let { co -> getId(co) },
            noneLabel = company?.let { "No company" },
            selectedItems = listOfNotNull(company),
            search = remember(excludeId) {
                // The explicit type makes the lambda a suspend function, so it can call the
                // suspending search.
                val search: suspend (String) -> List<JsonObject> =
                    { q: String -> RecordsService.searchCompanies(q, excludeId) }
                search
            },
            onPick = remember(onPick) {
                { c: JsonObject? ->
                    open.value = false
                    onPick(c)
                }
            },
        )
    }
}
