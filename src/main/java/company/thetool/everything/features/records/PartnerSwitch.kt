/*
 * Shows the partner flag in a mini switch, saving new values as the is_partner property.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

@Composable internal fun PartnerSwitch(partner: Boolean, scope: CoroutineScope, model: RecordDetailModel) =
    RecordMiniSwitch(partner) { scope.saveCompanyProperty(model, "is_partner", it) }
