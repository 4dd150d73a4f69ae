/*
 * Shows a record's parent company as tappable text that opens an anchored panel holding a company
 * search picker. CompanyParentControl owns the open flag and passes it, with the current parent,
 * the record id and a save callback, into CompanyControlAnchoredContent. Content then renders
 * RecordSearchPicker inside the panel. A pick closes the panel first and then launches model.save
 * with the picked company's id, or with null to clear the parent.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** The company's parent company: its name, tapped to search the other companies; a pick (or none) is saved. */
@Composable
internal fun CompanyParentControl(model: RecordDetailModel, scope: CoroutineScope) {
    // The panel's visibility flag, shared with the panel content, which sets it back to false
    // after any pick.
    val open = remember { mutableStateOf(false) }
    Box {
        Text(
            model.parent?.let { text(it, "name") } ?: "Add parent company...",
            style = if (model.parent == null) Type.secondary else Type.body,
            modifier = Modifier.tap { open.value = true },
        )
        AnchoredPanel(expanded = open.value, onDismiss = { open.value = false }, width = 300.dp) {
            // The record's own id goes in as excludeId for the company search, and the save is
            // launched in the caller's scope rather than run inline.
            with(CompanyControlAnchoredContent(model.parent, model.id, { c -> scope.launch { model.save("parent_company_id", c?.let { getId(it) }) } }, open)) {
                Content()
            }
        }
    }
}

class CompanyControlAnchoredContent(
    private val company: JsonObject?,
    private val excludeId: String,
    private val onPick: (JsonObject?) -> Unit,
    private val open: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // noneLabel is null when there is no parent, so the "No company" choice appears only when
        // there is a parent to clear, and selectedItems is then empty.
        RecordSearchPicker(
            placeholder = "Search companies...",
            selectedId = company?.let { co -> getId(co) },
            noneLabel = company?.let { "No company" },
            selectedItems = listOfNotNull(company),
            search = remember(excludeId) {
                // Keyed on excludeId, so the search lambda is rebuilt only when that id changes.
                val search: suspend (String) -> List<JsonObject> =
                    { q: String -> RecordsService.searchCompanies(q, excludeId) }
                search
            },
            onPick = remember(onPick) {
                { c: JsonObject? ->
                    open.value = false
                    // The panel is closed before the callback runs, so it shuts even if onPick
                    // throws.
                    onPick(c)
                }
            },
        )
    }
}
