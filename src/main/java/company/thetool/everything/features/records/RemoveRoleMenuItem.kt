/*
 * Adds a destructive Remove row to a menu column; clicking it hides the menu, then launches the
 * role removal in the caller's scope.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.MenuRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The caller owns menu, so clearing it here is what hides the menu.
 */
@Composable internal fun ColumnScope.RemoveRoleMenuItem(scope: CoroutineScope, model: RecordDetailModel, key: String, role: JsonObject, menu: androidx.compose.runtime.MutableState<Boolean>) =
    MenuRow("Remove", Icon.trash, destructive = true, onClick = {
        // Close the menu before removing the role
        menu.value = false
        scope.launch { model.removeRoleAction(key, role) }
    })
