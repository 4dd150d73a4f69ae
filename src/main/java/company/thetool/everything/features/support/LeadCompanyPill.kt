/*
 * Adds a 16dp logo, built from name, domain and logo URL, and the name as pill text.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Ticket lead company — logo mark + name pill. */
@Composable
internal fun RowScope.LeadCompanyPill(c: TicketCompanyRef) {
    SupportCompanyLogo(c.name, c.domain, c.logoUrl, 16.dp)
    // A null name shows as empty text.
    SupportPillText(c.name ?: "")
}
