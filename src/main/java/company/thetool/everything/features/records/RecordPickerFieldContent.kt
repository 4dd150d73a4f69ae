/*
 * Draws the contents of a company picker field in a row: a small logo and the name when a company
 * is set, otherwise a muted placeholder.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.serialization.json.JsonObject

internal class RecordPickerFieldContent(
    private val company: MutableState<JsonObject?>,
) {
    @Composable
    fun RowScope.invoke() {
        // With no company selected, the logo is skipped and the row holds only the placeholder
        // text.
        if (company.value != null) {
            CompanyLogo(
                name = company.value?.text("name"),
                domain = company.value?.text("domain"),
                logoUrl = company.value?.text("logo_url"),
                size = 20.dp
            )
        }
        // The colour follows the same null check as the text: Secondary for the placeholder and
        // Ink for a chosen name.
        Text(
            company.value?.text("name") ?: "Select a company",
            style = Type.sans(16.sp, color = if (company.value == null) Palette.Secondary else Palette.Ink)
        )
    }

}
