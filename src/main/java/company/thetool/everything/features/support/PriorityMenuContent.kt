/*
 * Builds the priority dropdown, using the priority label as the anchor. The menu offers one entry
 * per item in TicketPriority.all. Selecting an entry stores that item's value string in the shared
 * priority state, which the anchor pill then shows.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.MenuScope

internal class PriorityMenuContent(private val priority: MutableState<String>) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val anchor = PriorityLabel(priority)
        // One menu entry per known priority; the current one is marked as selected.
        val content = remember { { menu: MenuScope ->
            for (meta in TicketPriority.all) {
                // An entry counts as selected when its value string, not its label, equals the
                // stored priority.
                menu.item(
                    label = meta.label,
                    selected = meta.value == priority.value,
                    onClick = {
                        priority.value = meta.value
                    },
                )
            }
        } }
        GlassMenu(anchor = anchor, content = content)
    }
}
