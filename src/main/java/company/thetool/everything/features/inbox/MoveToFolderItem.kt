/*
 * Renders the lazy-list row for label i: its name, a folder icon, and a tap that passes the label
 * to onPick.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.data.GmailLabel
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PanelRow

internal class MoveToFolderItem(
    private val items: List<GmailLabel>,
    private val onPick: (GmailLabel) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // i must be a valid index into items, or get throws.
        val label = items.get(i)
        val text = label.name
        val icon = Icon.folder
        PanelRow(text, icon, onClick = { onPick(label) })
    }
}
