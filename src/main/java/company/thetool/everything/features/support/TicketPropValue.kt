/*
 * Shows a ticket property's text as a secondary 12sp label in a row, in the same style as the
 * creation date label.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun RowScope.TicketPropValue(text: String) {
    Text(text, style = Type.sans(12.sp, color = Palette.secondary))
}
