/*
 * Draws one component list entry as a composable object: a box aligned top-start around
 * ComponentRow, where a tap opens the edit sheet and a long press passes the component's path to
 * open.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.tap
import kotlinx.serialization.json.JsonElement

internal class ComponentItemContent(
    private val open: (String) -> Unit,
    private val component: JsonElement,
    private val sheet: (TemplateSheet) -> Unit,
    private val store: TemplatesStore,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(
            modifier = Modifier.tap(
                onLongClick = OpenComponentAction(open, component),
                onClick = EditComponentAction(sheet, component),
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            ComponentRow(J(component), store)
        }
    }
}
