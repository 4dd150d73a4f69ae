/*
 * Shows a ticket's creation date as a secondary 12sp label in a row; a null formatting result
 * becomes an empty string, so the label is still placed.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun RowScope.TicketPropCreatedAt(ticket: TicketRecord) {
    Text(SupportFormat.format(ticket.createdAt, "MMM d, yyyy") ?: "", style = Type.sans(12.sp, color = Palette.secondary))
}
