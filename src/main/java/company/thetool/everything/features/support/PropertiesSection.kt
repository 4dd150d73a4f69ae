/*
 * Fills a column with the support properties tab for the partner's id, passing "company" and true
 * as fixed arguments.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class PropertiesSection(private val p: PartnerInfo) {
    @Composable
    fun ColumnScope.Content() {
        SupportPropertiesTab("company", p.id, true)
    }
}
