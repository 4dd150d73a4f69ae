/*
 * Draws a company's 16dp logo followed by its name as pill text inside a row.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** company pill: logo + name */
internal class TicketCompanyPill(
    private val ref: TicketCompanyRef,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        SupportCompanyLogo(ref.name, ref.domain, ref.logoUrl, 16.dp)
        // A null name shows as empty text.
        SupportPillText(ref.name ?: "")
    }
}
