/*
 * Passes SkelRows a count of three and a 32 dp avatar lead; as a ColumnScope extension it can only
 * run inside column content.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows

@Composable
internal fun ColumnScope.RecordPageSkeletonAvatarFirst() {
    SkelRows(count = 3, lead = SkelLead.Avatar(size = 32.dp))
}
