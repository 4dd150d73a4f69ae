package company.thetool.everything.features.brief

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon

/** A single entry in a row's menu. */
class RowMenuItem(
    val title: String,
    val icon: Icon?,
    val destructive: Boolean = false,
    val run: () -> Unit,
)

/** A row's long-press menu: opens while [state] is true and lists [items]; a pick closes it. */
@Composable
internal fun RowMenu(state: MutableState<Boolean>, items: List<RowMenuItem>) {
    GlassMenu(state = state, items = {
        items.forEach { item(title = it.title, icon = it.icon, destructive = it.destructive, onClick = it.run) }
    })
}
