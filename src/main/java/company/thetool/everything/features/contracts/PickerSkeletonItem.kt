/*
 * Loading placeholder for the picker made of five skeleton rows with two sub-lines each.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows

@Composable
internal fun PickerSkeletonItem(kind: CRecordKind) {
    // Person rows lead with a 34dp avatar, and every other kind leads with a 34dp logo.
    SkelRows(count = 5, leadKind = if (kind == CRecordKind.Person) SkelLead.Avatar(34.dp) else SkelLead.Logo(34.dp),
        subLines = 2, contentPadding = 9.dp)
}
