/*
 * Renders a purchase order's notes as one 13-point text in the given ink colour.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ColumnScope.PODocumentViewNotes(notes: String, t: POTheme, ink: Color) {
    Text(notes, style = t.style(13f, color = ink))
}
