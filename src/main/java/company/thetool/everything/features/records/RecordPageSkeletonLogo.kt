/*
 * Passes SkelRows a count of two and a 36 dp logo lead; as a ColumnScope extension it can only run
 * inside column content.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows

@Composable
internal fun ColumnScope.RecordPageSkeletonLogo() {
    SkelRows(count = 2, lead = SkelLead.Logo(size = 36.dp))
}
