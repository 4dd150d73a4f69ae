/*
 * Puts a 16dp avatar and pill text into the caller's row, laid out the same as the deal person
 * pill.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Avatar

/** Ticket lead person — avatar + "via {name}". */
@Composable
internal fun RowScope.LeadPersonPill(p: PartnerPersonRef) {
    Avatar(p.name, p.imageUrl, 16.dp)
    SupportPillText("via ${p.name}")
}
