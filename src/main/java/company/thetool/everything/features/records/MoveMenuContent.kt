/*
 * Renders a column under a "Move to" heading that lists every status from the store as a menu row,
 * checked when its value equals the current status value. Tapping a row hides the menu and
 * launches the move of the record to that status on the given scope.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.GlassMenuSection
import company.thetool.everything.ui.kit.MenuRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** "Move to" menu listing the statuses, with the current one selected. */

@Composable
fun MoveMenuContent(
    store: RecordListStore,
    status: RecordOption,
    scope: CoroutineScope,
    row: JsonObject,
    menu: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GlassMenuSection("Move to")
        // Click handlers are remembered per scope, store, row and option; menu is not a key, so a
        // handler keeps the first menu state it was built with.
        store.statuses.forEach { o ->
            MenuRow(
                title = o.label,
                checked = o.value == status.value,
                onClick = remember(scope, store, row, o) { moveRecordAndClose(scope, menu, store, row, o) },
            )
        }
    }
}
