/*
 * Renders one outline pill per integration name, in list order, within the enclosing flow row.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
internal fun FlowRowScope.IntegrationPills(integrations: List<String>) {
    integrations.forEach { OutlinePill(it, 24) }
}
