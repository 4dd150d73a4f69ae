/*
 * Shows a caption above a visibility menu for the contract held in the linked J record.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Type

@Composable
internal fun ColumnScope.LinkedVisibilitySection(linked: J) {
    Text("Who in your workspace can see this contract.", style = Type.caption)
    // A missing id becomes an empty string.
    val linkedId = linked["id"].text ?: ""
    CVisibilityMenu(
        linkedId,
        linked["visibility"].text ?: "workspace",
    )
}
