/*
 * Turns a label such as "in_review" into "In review" and shows it through DealPillText.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DealSidebarPillText(label: String) {
    DealPillText(label.replace('_', ' ').replaceFirstChar { it.uppercase() })
}
