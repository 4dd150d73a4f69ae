/*
 * Shows the chosen company's name in a row, or a prompt when none is chosen, reading the shared
 * state so the label updates when the selection changes.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.serialization.json.JsonObject

@Composable
internal fun RowScope.CompanyPickerLabel(companyState: MutableState<JsonObject?>) {
    val company = companyState.value
    // The prompt also shows if text returns null for a selected company.
    val label = company?.let { text(it, "name") } ?: "Select a company"
    val color = if (company == null) Palette.secondary else Palette.ink
    Text(
        label,
        style = Type.sans(size = 16.sp, color = color),
    )
}
