/*
 * Puts a 16dp avatar and "via {name}" text into the caller's row for a deal's partner person.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Avatar

@Composable
internal fun RowScope.DealPersonPill(p: PartnerPersonRef) {
    Avatar(p.name, p.imageUrl, 16.dp)
    SupportPillText("via ${p.name}")
}
