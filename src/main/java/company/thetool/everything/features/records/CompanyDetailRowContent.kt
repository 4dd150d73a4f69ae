package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Leading controls of the company record page: the enrich button, then the
// target-list menu beside it.
@Composable
fun RowScope.CompanyDetailRowContent(
    model: RecordDetailModel,
    id: String,
    scope: CoroutineScope,
    target: MutableState<JsonObject?>,
) {
    // Emitted first, so the enrich button comes before the target menu in the row.
    RecordEnrichButton(model)
    // The 8dp start padding separates the menu from the button; TopStart aligns it to the box's
    // top start corner.
    Box(modifier = Modifier.padding(start = 8.dp), contentAlignment = Alignment.TopStart) {
        TargetMenu(
            id = id,
            value = target.value,
            onChanged = {
                // Reload only the target membership.
                scope.launch { loadTarget(id, target) }
            },
        )
    }
}
